package unnamed; public class Game {}
