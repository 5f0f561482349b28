package unnamed; public class Banner {}
