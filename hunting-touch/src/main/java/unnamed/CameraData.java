package unnamed;

public class CameraData
{
}
