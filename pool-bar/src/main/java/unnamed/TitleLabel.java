package unnamed; public class TitleLabel {}
