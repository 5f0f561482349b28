package unnamed; public class Colors {}
