package unnamed;

public class HiScoreTable
{
}
