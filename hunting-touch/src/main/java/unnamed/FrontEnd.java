package unnamed;

public class FrontEnd extends InputScreen implements GameListener
{
}
