package unnamed;

public class BoneLookup
{
}
