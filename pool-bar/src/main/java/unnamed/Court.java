package unnamed; public class Court {}
