/**
 * Stores a float rectangle and an int index, all set together by setBounds.
 */
public final class Frame {

	float x;
	float y;
	float width;
	float height;
	int index;

	final void setBounds(float x, float y, float width, float height, int index ) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.index = index;
	}

}
