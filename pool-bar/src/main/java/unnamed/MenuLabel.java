package unnamed; public class MenuLabel {}
