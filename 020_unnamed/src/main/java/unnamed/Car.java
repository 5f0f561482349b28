/*
 * Joins a Chassis and one Wheel to a Vehicle. Each update first copies vehicle state into the
 * chassis input and the wheel offset, then runs the base and chassis updates, then feeds chassis
 * output back as wheel speed and steer. postUpdate and limitSpeed both apply the negated chassis
 * force to the wheel as torque.
 */
package unnamed;

public final class Car extends Vehicle
{
	public Chassis chassis;
	public Wheel wheel;

	public Car()
	{
		super(1);

		this.chassis = new Chassis();
		this.wheel = new Wheel(2);

		this.attach(this.chassis, Tuning.wheelbase - 5);
		this.attach(this.wheel, 5);

		this.wheel.input.x = 5;
		this.wheel.steer = Tuning.steerLimit;
	}

	public final void update()
	{
		this.chassis.input.x = this.state.x;
		this.chassis.input.y = this.state.y;

		this.wheel.input.offset = (short)(this.state.x - 5);
		this.wheel.input.x = 5;

		super.update();
		this.chassis.update();

		this.wheel.speed = this.chassis.output.y;
		this.wheel.steer = this.state.y;
	}

	public final void postUpdate()
	{
		super.postUpdate();
		this.wheel.applyTorque(-this.chassis.force);
	}

	public final boolean limitSpeed(int speed, int limit)
	{
		boolean blocked = super.limitSpeed(speed, limit);

		this.wheel.applyTorque(-this.chassis.force);
		return blocked;
	}
}
