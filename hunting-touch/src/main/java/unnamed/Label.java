package unnamed;

public class Label
{
}
