package unnamed;

public class TextBox
{
}
