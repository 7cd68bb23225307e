/**
 * Holds a shot's position, velocity and counters; reset takes the four motion values, zeroes
 * frame, pin counts and state, and sets timer to 5.
 */
public final class Shot {

	float x;
	float y;
	float velocityX;
	float velocityY;
	int frame;
	int pinsHit;
	int pinsLeft;
	int timer;
	int state;

	final void reset(float x, float y, float velocityX, float velocityY) {
		this.x = x;
		this.y = y;
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		frame = 0;
		pinsHit = 0;
		pinsLeft = 0;
		timer = 5;
		state = 0;
	}
}
