package nornelin.graphics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BitmapUtil {
	public static final int RECEIPT_WIDTH = 340;
	public static final int SIGNATURE_IMAGE_WIDTH = 480;
	public static final int SIGNATURE_IMAGE_HEIGHT = 104;
	
	public static final double SIGNATURE_PERCENTAGE = .80;
	
	// Signature dimensions are rounded up to a multiple of this value
	private static final int RENDER_LOOP = 16;
	
	/**
	 * Decoded signature points in drawing order, with (-1, -1) marking a pen lift. numPoints
	 * equals points.length when built by convertToPointData.
	 */
	public static class SigPtData {
		private int numPoints;
		private Point [] points;
		private Rect bounds;

		public final int getNumPoints() {
			return numPoints;
		}

		public final void setNumPoints(int value) {
			numPoints = value;
		}

		public final Point[] getPoints() {
			return points;
		}

		public final void setPoints(Point[] value) {
			// Replaces every slot with a fresh Point, so anything already in value is discarded.
			points = value;
			for (int i = 0; i < points.length; i++) {
				points[i] = new Point();
			}
		}

		public final Rect getBounds() {
			return bounds;
		}

		public final void setBounds(Rect value) {
			bounds = value;
		}
	}

	@SuppressWarnings("unused")
	private static class Rect
	{
		private int left;
		private int top;
		private int right;
		private int bottom;
		
		public final int getLeft() {
			return left;
		}
		public final void setLeft(int value) {
			left = value;
		}
		
		public final int getTop() {
			return top;
		}
		public final void setTop(int value) {
			top = value;
		}
		
		public final int getRight() {
			return right;
		}
		public final void setRight(int value) {
			right = value;
		}
		
		public final int getBottom() {
			return bottom;
		}
		public final void setBottom(int value) {
			bottom = value;
		}
		
		/**
		 * Uses the absolute difference, so bounds with right below left still give a positive
		 * size.
		 */
		public final int getWidth() {
			return Math.abs(getLeft() - getRight());
		}
		
		public final int getHeight() {
			return Math.abs(getTop() - getBottom());
		}
	}

	@SuppressWarnings("unused")
	private static class Point {
		private int x;
		private int y;
		
		public Point()
		{
			x = 0;
			y = 0;
		}
		
		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/// Summary:
	///     Converts encoded signature data into an array of points for plotting
	///     or to determine the dimensions of the signature.
	///
	/// Parameters:
	///   sigData:
	///     The encoded signature.
	///
	///   sigLen:
	///     Number of bytes of sigData to decode.
	///
	///   crop:
	///     Whether to shift the points so the bounds start at zero.
	///
	/// Returns:
	///     Point data representing the signature.
	///
	protected static SigPtData convertToPointData(byte[] sigData, int sigLen, boolean crop) {
		SigPtData data = new SigPtData();
		int i;
		int j;
		
		Point[] pts = new Point[sigLen + 1];
		for (i = 0; i < pts.length; i++) {
			pts[i] = new Point();
		}
		int minx = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE;
		int miny = Integer.MAX_VALUE;
		int maxy = Integer.MIN_VALUE;
		int xCurrent = 0;
		int yCurrent = 0;

		// First point is always pen up
		j = 0;
		pts[j].x = -1;
		pts[j].y = -1;
		j++;
		int x;
		int y;
		
		for (i = 0; i < sigLen; i++) {
			// A record is one 'p' byte (pen up), four bytes led by 0x60-0x6F (absolute), or three
			// bytes otherwise (relative).
			if (sigData[i] == 'p') {
				// Pen up
				pts[j].x = -1;
				pts[j].y = -1;
				j++;
				// A relative record right after a pen-up is measured from the origin, not from the
				// last point.
				xCurrent = yCurrent = 0;
			} else if (sigData[i] >= 0x60 && sigData[i] <= 0x6F) {
				// Absolute coordinates
				x = ((sigData[i] - 0x60)&0xc) << 7;
				// x takes bits 9-10 from the lead byte, 3-8 from the second and 0-2 from the
				// fourth. For example, 0x65 0x21 0x22 0x2B gives x 521 and y 531.
				x |= (sigData[i+1] - 0x20) << 3;
				x |= ((sigData[i+3]-0x20)&0x38) >>> 3;
				y = ((sigData[i] - 0x60)&0x3) << 9;
				y |= (sigData[i+2] - 0x20) << 3;
				y |= (sigData[i+3]-0x20) & 0x7;
				i += 3;

				xCurrent = x;
				yCurrent = y;

				pts[j].x = xCurrent;
				pts[j].y = yCurrent;
				j++;

				minx = Math.min(xCurrent, minx);
				maxx = Math.max(xCurrent, maxx);
				miny = Math.min(yCurrent, miny);
				maxy = Math.max(yCurrent, maxy);
			} else {
				int dx,dy;
				dx = (short)((sigData[i] - 0x20) << 3);
				dx |= ((sigData[i+2] - 0x20)&0x38)>>> 3;
				// Sign-extends the 9-bit delta to the range -256 to 255, so 0x1FF becomes -1.
				dx = (short)((short)(dx << 7)>>> 7);  // Signed value
				i++;
				dy = (short)((sigData[i] - 0x20) << 3);
				dy |= ((sigData[i+1] - 0x20)&0x07);
				dy = (short)((short)(dy << 7)>>> 7);  // Signed value
				i++;
				xCurrent += dx;
				yCurrent += dy;

				pts[j].x = xCurrent;
				pts[j].y = yCurrent;
				j++;

				minx = Math.min(xCurrent, minx);
				maxx = Math.max(xCurrent, maxx);
				miny = Math.min(yCurrent, miny);
				maxy = Math.max(yCurrent, maxy);
			}
		}

		// Copy to point array of correct size
		data.setPoints(new Point[j]);
		for ( i = 0; i < j; i++) {
			data.getPoints()[i].x = pts[i].x;
			// Flips y within [miny, maxy] and keeps pen-up markers. With miny 10 and maxy 50, y 10
			// becomes 50.
			if (pts[i].y == (long)-1)
				data.getPoints()[i].y = pts[i].y;
			else
				data.getPoints()[i].y = maxy - pts[i].y + miny;
		}

		data.setBounds(new Rect());
		data.setNumPoints(j);
		data.getBounds().setLeft(minx);
		data.getBounds().setTop(miny);
		// Right and bottom hold max plus min, and cropWhiteSpace subtracts twice the min. With
		// minx 100 and maxx 300, right is stored as 400 and becomes 200 after cropping.
		data.getBounds().setRight(maxx + minx);
		data.getBounds().setBottom(maxy + miny);

		if (crop)
			cropWhiteSpace(data);
		
		return data;
	}

	/// Summary:
	///     Calculates width in pixels for signature portion of the image.
	///
	/// Parameters:
	///   sigPtData:
	///     Point data returned from convertToPointData.
	///
	/// Returns:
	///     Width in pixels.
	///
	
	protected static int getSigPtDataWidth(SigPtData sigPtData) throws IOException {
		// Rounds up to a multiple of 16, so a width of 35 gives 48, while 32 stays 32 and 0 stays
		// 0.
		int width = (sigPtData.getBounds().getWidth() / RENDER_LOOP) * RENDER_LOOP;
		width += (sigPtData.getBounds().getWidth() % RENDER_LOOP) > 0 ?  RENDER_LOOP: 0;
		return width;
	}
	/// Summary:
	///     Calculates height in pixels for signature portion of the image.
	///
	/// Parameters:
	///   sigPtData:
	///     Point data returned from convertToPointData.
	///
	/// Returns:
	///     Height in pixels.
	///
	
	protected static int getSigPtDataHeight(SigPtData sigPtData) throws IOException {
		int width = (sigPtData.getBounds().getHeight() / RENDER_LOOP) * RENDER_LOOP;
		width += (sigPtData.getBounds().getHeight() % RENDER_LOOP) > 0 ? RENDER_LOOP: 0 ;
		return width;
	}
	
	/// Summary:
	///     Collects the line segments that make up a signature.
	///
	/// Parameters:
	///   sigPtData:
	///     Signature point data.
	///
	/// Returns:
	///     List of segments, each as {fromX, fromY, toX, toY}.
	///
	protected static List<int[]> convertToImage(SigPtData sigPtData) throws IOException {

		List<int []> pixelsToBeFilled = new ArrayList<int[]>();

		int i;
		Point lastPoint = new Point(0, 0);
		boolean pen=false;
		for (i = 0; i < sigPtData.getNumPoints(); i++) {
			Point curPt = sigPtData.getPoints()[i];
			if (curPt.x == -1 && curPt.y == -1) {
				pen = true;
				continue;
			}
			// Segments join only consecutive drawn points, and the first point after a marker
			// starts a new stroke. For data from convertToPointData the first point is a marker,
			// so the initial (0, 0) is never used.
			if(!pen) {
				int[] arr = {lastPoint.x, lastPoint.y, curPt.x, curPt.y};
				pixelsToBeFilled.add(arr);
			}
			lastPoint = curPt;
			pen=false;
		}
		return pixelsToBeFilled;
	}
	
	private static void cropWhiteSpace(SigPtData data) {
		int minLeft = Math.min(data.getBounds().getLeft(), data.getBounds().getRight());
		int minTop = Math.min(data.getBounds().getTop(), data.getBounds().getBottom());
	
		for (int i = 0; i < data.getNumPoints(); i++) {
			// Markers stay at (-1, -1) so that convertToImage still recognises them.
			if (data.getPoints()[i].x != -1 && data.getPoints()[i].y != -1) {
				data.getPoints()[i].x -= minLeft;
				data.getPoints()[i].y -= minTop;
			}
		}
	
		data.getBounds().setRight(data.getBounds().getRight() - (data.getBounds().getLeft() + minLeft));
		data.getBounds().setBottom(data.getBounds().getBottom() - (data.getBounds().getTop() + minTop));
	
		data.getBounds().setLeft(0);
		data.getBounds().setTop(0);
	}
	public static void main(String [] a) {
		
	}
}
