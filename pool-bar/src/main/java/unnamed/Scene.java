package unnamed; public class Scene {}
