/*
 * Moves one computer-driven car along a looping track of segments, reading timing, the player, the
 * other obstacles and the track points from the shared RaceCanvas. Each update moves the car by
 * its velocity scaled by timeScale and projects it onto the current segment, giving progress t in
 * trackPoint[3]. When t reaches 1 the segment index steps with wrap-around. refreshSegment must
 * run after any segment or lane change, because it sets the lane endpoints that steering in update
 * aims at. Until its first call those endpoints keep their default zeros.
 */
import javax.microedition.m3g.Transform;

// Represents an AI-controlled car racing along the track
public final class Car
{
	// Car identifier
	public int   carIndex;

	// Lane change ability
	public boolean canChangeLane;

	public float turnFactor;

	// Top speed for this car
	private float maxSpeed;

	// Current track segment
	public int   segment;

	// Current lane (0-3)
	public int   lane;

	// Movement direction
	public int   direction;

	// Collision size
	public float radius;

	// Velocity components
	public float velocityX;
	public float velocityZ;

	// Car world position
	public  float[] position;

	// Track projection point
	public  float[] trackPoint;

	// Segment interpolation endpoints
	private  float  startX;
	private  float  endX;
	private  float  startY;
	private  float  endY;
	private  float  startZ;
	private  float  endZ;

	// Car orientation transform
	public Transform transform;

	// Track reference
	public RaceCanvas track;

	// Car constructor
	public Car(RaceCanvas trackRef)
	{
		carIndex      = 0;
		canChangeLane = false;
		turnFactor    = 2.00f;
		// Each car gets its own top speed: 18 plus 20 times the value from GeometryHelper.random.
		maxSpeed      = 18.00f + GeometryHelper.random() * 20.00f;
		segment       = 0;
		lane          = 2;
		direction     = 1;
		radius        = 1.25f;
		velocityX     = 0.10f;
		velocityZ     = 0.10f;
		position      = new  float[]{0.00f, 0.00f, 0.00f};
		// Holds the projected x, y, z on the segment, plus the progress t along it at index 3.
		trackPoint    = new  float[]{0.00f, 0.00f, 0.00f, 0.00f};

		transform = new Transform();

		track = trackRef;
	}

	// Set car world position
	public final void setPosition(float x, float y, float z)
	{
		position[0] = x;
		position[1] = y;
		position[2] = z;
	}

	// Main car update logic
	public final void update(boolean onTrack)
	{
		// Position moves against the velocity vector, so velocity points from the target back to
		// the car.
		position[0] += -velocityX * track.timeScale;
		position[2] += -velocityZ * track.timeScale;
		trackPoint = projectOntoTrack(position[0], position[2], segment);
		// Only the remainder past 1 is kept when moving to the next segment, so a t of 1.3 becomes
		// 0.3.
		if (trackPoint[3] >= 1.00f)
		{
			trackPoint[3] -= 1.00f;
			segment       += direction;
			if (segment >= track.segmentCount)
				segment  = 0;
			else
			if (segment < 0)
				segment  = track.segmentCount - 1;
			refreshSegment();
		}
		// Only forward-moving cars in the player's segment change lanes. Behind the player, a car
		// in lane 2 moves to lane 3 when distanceSq drops under 40 and moves back when it rises
		// above. Ahead of the player, the same rule runs with lanes 3 and 2 swapped.
		if (canChangeLane && direction == 1)
		{
			if (segment == track.player.segment)
			{
				if (trackPoint[3] < track.player.trackPos[3])
				{
					if (lane == 2)
					{
						if (track.player.distanceSq < 40.00f)
						{
							lane = 3;
							refreshSegment();
						}
					}
					else
					if (lane == 3)
					if (track.player.distanceSq > 40.00f)
					{
						lane = 2;
						refreshSegment();
					}
				}
				else
				if (lane == 3)
				{
					if (track.player.distanceSq < 40.00f)
					{
						lane = 2;
						refreshSegment();
					}
				}
				else
				if (lane == 2)
				if (track.player.distanceSq > 40.00f)
				{
					lane = 3;
					refreshSegment();
				}
			}
		}
		position[1] = trackPoint[1];
		// Aim point on the lane between the two endpoints, at the car's progress t.
		float p1x = startX + (endX - startX) * trackPoint[3];
		float p1z = startZ + (endZ - startZ) * trackPoint[3];
		if (onTrack)
		{
			float p1y = startY + (endY - startY) * trackPoint[3];
			float[] m = GeometryHelper.buildTransform(
				position[0], position[1], position[2],
				p1x, p1y, p1z,
				0.00f, 1.00f, 0.00f,
				1.00f, 1.00f, 1.00f);
			transform.set(m);
			// Thrust follows the x and z entries of the transform's third column, the heading
			// toward the aim point.
			velocityX += m[ 2] * 1.82f * track.timeScale * maxSpeed * 0.7f;
			velocityZ += m[10] * 1.82f * track.timeScale * maxSpeed * 0.7f;
		}
		else
		{
			// Velocity grows by the offset from the aim point to the car, so the car is pulled
			// back toward the aim point.
			velocityX += (position[0] - p1x) * track.timeScale * maxSpeed * 0.7f;
			velocityZ += (position[2] - p1z) * track.timeScale * maxSpeed * 0.7f;
		}
		// Speed limit in the ground plane, for example velocity (30, 40) has speed 50, and with
		// maxSpeed 25 it scales by 0.5 to (15, 20).
		float s = (float)Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
		if (s > maxSpeed)
		{
			velocityX *= (maxSpeed / s);
			velocityZ *= (maxSpeed / s);
		}
	}

	// Refresh segment and lane interpolation
	public final void refreshSegment()
	{
		// Backward cars choose lane 0 or 1 from the player's distance. Each other obstacle in the
		// same lane and segment then flips the car to the paired lane, 0 with 1 or 2 with 3. The
		// car skips obstacles[carIndex], its own entry.
		if (canChangeLane)
		{
			if (direction == -1)
				lane = track.player.distanceSq < 40.00f ? 0 : 1;
			for (int i = 0; i < track.obstacleCount; ++i)
				if (i != carIndex)
				if (track.obstacles[i].lane == lane)
				if (track.obstacles[i].segment == segment)
				{
					switch (lane)
					{
						case 0: lane = 1;
								break;
						case 1: lane = 0;
								break;
						case 2: lane = 3;
								break;
						case 3: lane = 2;
								break;
					}
				}
		}
		// The endpoints are the next two segments in travel order, with wrapping. With 10
		// segments, segment 9 and direction 1 give startSegment = 0 and endSegment = 1.
		int startSegment = segment + direction;
		if (startSegment >= track.segmentCount)
			startSegment = 0;
		else
		if (startSegment < 0)
			startSegment = track.segmentCount - 1;
		int endSegment = startSegment + direction;
		if (endSegment >= track.segmentCount)
			endSegment = 0;
		else
		if (endSegment < 0)
			endSegment = track.segmentCount - 1;
		// Axes 0, 1 and 2 select x, y and z of each endpoint, offset for the current lane.
		startX = track.interpolateByIndex(0, startSegment, lane);
		endX   = track.interpolateByIndex(0, endSegment, lane);
		startY = track.interpolateByIndex(1, startSegment, lane);
		endY   = track.interpolateByIndex(1, endSegment, lane);
		startZ = track.interpolateByIndex(2, startSegment, lane);
		endZ   = track.interpolateByIndex(2, endSegment, lane);
	}

	// Find closest point on track centerline
	private float[] projectOntoTrack(float px, float pz, int segmentIndex)
	{
		float segEndX, segEndY, segEndZ;
		// The segment ends at the neighbouring base point in the travel direction, wrapping at
		// either end of the list.
		if (direction == 1)
		{
			if (segmentIndex + 1 < track.segmentCount)
			{
				segEndX = track.getBasePoint(0, segmentIndex + 1);
				segEndY = track.getBasePoint(1, segmentIndex + 1);
				segEndZ = track.getBasePoint(2, segmentIndex + 1);
			}
			else
			{
				segEndX = track.getBasePoint(0, 0);
				segEndY = track.getBasePoint(1, 0);
				segEndZ = track.getBasePoint(2, 0);
			}
		}
		else
		if (segmentIndex - 1 >= 0)
		{
			segEndX = track.getBasePoint(0, segmentIndex - 1);
			segEndY = track.getBasePoint(1, segmentIndex - 1);
			segEndZ = track.getBasePoint(2, segmentIndex - 1);
		}
		else
		{
			segEndX = track.getBasePoint(0, track.segmentCount - 1);
			segEndY = track.getBasePoint(1, track.segmentCount - 1);
			segEndZ = track.getBasePoint(2, track.segmentCount - 1);
		}
		float segDirX = segEndX - track.getBasePoint(0, segmentIndex);
		float segDirZ = segEndZ - track.getBasePoint(2, segmentIndex);
		float carDirX = px - track.getBasePoint(0, segmentIndex);
		float carDirZ = pz - track.getBasePoint(2, segmentIndex);
		// t is the car's scalar projection in the x-z plane divided by the segment's squared
		// length. For example, a segment from (0,0) to (10,0) with the car at (4,3) gives 40 / 100
		// = 0.4.
		float t = (carDirX * segDirX + carDirZ * segDirZ) / (segDirX * segDirX + segDirZ * segDirZ);
		float[] result = new float[4];
		result[3] = t;
		result[0] = track.getBasePoint(0, segmentIndex) + result[3] * segDirX;
		// Height uses the same t, so y follows the segment's slope even though t comes from x and
		// z only.
		result[1] = track.getBasePoint(1, segmentIndex) + result[3] * (segEndY - track.getBasePoint(1, segmentIndex));
		result[2] = track.getBasePoint(2, segmentIndex) + result[3] * segDirZ;
		return result;
	}
}
