package unnamed;

public class ButtonPanel extends InputScreen
{
}
