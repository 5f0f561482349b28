package unnamed; public class Vec2 {}
