/**
 * Keeps a growing list of rectangles, each row holding id, x, y, width and height, and reports
 * which one contains a point. addRegion appends a row by copying the array into one a row longer.
 * hitTest scans from the last row to the first, so a later region wins where regions overlap, and
 * it stores the matched row in hitIndex.
 */
public final class HitRegions{
	public int [][] regions;
	public int hitIndex = -1;

	public final int hitTest(int x,int y) {
		 
		if(regions!= null)
		{
			for(int i=regions.length-1;i >= 0;--i)
			{
				// Edges are inclusive: a region at x=10 with width 20 matches every x from 10 to
				// 30.
				if((x>=regions[i][1]) && (y>=regions[i][2]) && (x<=(regions[i][1]+regions[i][3])) &&(y<=(regions[i][2]+regions[i][4])))
				{
					hitIndex = i;
					return regions[i][0]; 
				}
			}
		}
		// A miss returns 0 and leaves hitIndex at its previous value.
		return 0;
	}
	
	public final int addRegion(int regionId,int x , int y,int w,int h)
	{
		
		// debug
		
		if(LogLevel.DEBUG == Logger.getLevel() && regions != null) 
		{
			for(int i=regions.length-1;i >= 0;--i)
			{
				if(-1 != i )
				{
					// log when the new region overlaps an existing one
					if(((y + h) >= (regions[i][2]))&&((x + w) >= (regions[i][1]))&&(y <= (regions[i][2] + regions[i][4]))&&(x <= (regions[i][1]+regions[i][3])))
					{
						StringBuffer buf = new StringBuffer();
						buf.append("Panel.IsValid():");
						buf.append(x);buf.append(",");buf.append(y);buf.append(",");buf.append(w);buf.append(",");buf.append(h);buf.append("");
						buf.append("");
						buf.append(regions[i][1]);buf.append(",");buf.append(regions[i][2]);buf.append(",");buf.append(regions[i][3]);buf.append(",");buf.append(regions[i][4]);
						Logger.debug(buf.toString() );
					}
				}
				
			}
		}
		
		//end debug
		 
		if(regions == null)
			{
				regions = new int [1][5];
			}
		else
		{
			int [][] temp = regions;
			regions = null;
			regions = new int [temp.length+1][5];
			System.arraycopy(temp,0,regions,0,temp.length);
			
		}
		int offset = regions.length-1;
		regions[offset][0] = regionId;
		regions[offset][1] = x;
		regions[offset][2] = y;
		regions[offset][3] = w;
		regions[offset][4] = h;
		
		// The returned offset is the row position, which hitIndex reports after a hit, not the
		// caller's id.
		return offset;
	}
}
