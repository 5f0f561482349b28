package unnamed;

public class MenuGrid
{
}
