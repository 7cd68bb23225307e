/**
 * Holds a ball's position, velocity and flags; reset places it at horizontal 0.5 and the given
 * vertical position, with velocity zeroed and every flag cleared.
 */
public final class Ball {

	double positionX;
	double positionY;
	double velocityX;
	double velocityY;

	boolean rolling;
	boolean inGutter;
	boolean scored = false;
	boolean finished = false;
	boolean thrown = false;

	final void reset(double x, double y, double targetX, double targetY) {
		positionX = 0.5;
		positionY = y;
		velocityY = 0.0;
		velocityX = 0.0;
		rolling = false;
		inGutter = false;
		scored = false;
		finished = false;
		thrown = false;
	}

}
