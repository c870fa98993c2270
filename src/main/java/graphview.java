/*
 * Renders a bar and line chart applet from applet parameters. init reads the column and row
 * counts, per-row style and per-cell values, renumbers the bar groups and derives the left-axis
 * range and tick step through scaling. DrawGraph lays out the plot, axes, legend or value table,
 * and titles, either into an offscreen image for the screen or onto a print page's Graphics. It
 * stores layout fields such as horizon, yConv and xWidth, which prot, table and the click handler
 * reuse afterwards. A background thread draws once after start, paint copies the image, resizes
 * redraw it, and clicks either print or highlight cells on top of the current image.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

/**
 * Layout fields are written by DrawGraph and read by prot, table and button_check, so those calls
 * rely on a previous DrawGraph for the same target.
 */
public class graphview extends Applet implements Runnable{
	int YYMAX,XXMAX;	//Maximum size of drawing
	/**
	 * Plot margins inside the drawing: Xmag1 left, Xmag2 right (room for the legend or right-axis
	 * labels), Ymag1 below and Ymag2 above the plot.
	 */
	int Xmag1,Xmag2,Ymag1,Ymag2;
	/**
	 * Page margins, non-zero only when printing; DrawGraph sets them to 0 for the screen.
	 */
	int XXmag1,XXmag2,YYmag1,YYmag2;
	int YMAX,XMAX;
	int YMAX2,XMAX2;
	/**
	 * Bottom of the chart area after the top margin is added; when table is non-zero, the value
	 * table starts here.
	 */
	int YBORD;
	/**
	 * Pixel y of the value zero, moved up when min is negative.
	 */
	int horizon;	
	int FONTSIZE;
	int columns;	//Number of items in the x direction (Number of columns)
	int rows;	//Number of items in the y direction
	int[][] status;	//Intersection status
	int[] mode;	//Mode 	0:Line	1:bar
	int[] axis;	//Axis    0:left	1:right
	int[] group;	//Bar group of each row
	int sw=7;	//Shadow width of the bar
	int table=0;	//View Table below the Graph
	/**
	 * Non-zero paints the background as a vertical gradient.
	 */
	int gradFlg=0;
	int prt;
	/**
	 * Non-zero makes left-axis rows cumulative across columns.
	 */
	int sum;
	/**
	 * Column label font size as a percent of FONTSIZE.
	 */
	int sh;
	/**
	 * Number of tick steps (max / addv), also used to divide the right axis.
	 */
	int div;
	String[] clabel;
	String[] rlabel;
	String[] title;
	Color[] gColor;	//Color of each row
	float[][] data;
	/**
	 * Pixel x of the plot's left edge.
	 */
	float x;
	float xWidth=0;
	/**
	 * Left-axis range; max becomes a tick-rounded top after scaling, and min gets 10% extra room.
	 */
	float max=0;
	float min=0;
	float maxmin;
	/**
	 * Pixels per unit on the left axis; yConv2 does the same for the right axis, whose full scale
	 * is fscal.
	 */
	float yConv=1f;
	float yConv2=1f;
	/**
	 * Left-axis tick step chosen by scaling.
	 */
	float addv;
	/**
	 * Right-axis full-scale value from parameter FS, 100 when it is missing or unparsable.
	 */
	float fscal;
	/**
	 * Fraction of the column width that a single-group bar occupies.
	 */
	float barrate=0.5f;
	String ART="dai1 ";
	Color backColor=null;
	Color lineColor;
	Dimension d;
	Dimension old_d;
	/**
	 * Offscreen image for screen drawing; grf draws into it, or into a print page while printing.
	 */
	Image offs;
	Graphics grf;
	Font DFont;
	/**
	 * Metrics of the font last set by set_Font, used for all text measuring.
	 */
	FontMetrics FontMet;
	Calendar Now;
	/**
	 * b1/b2 are the corners of the drawn print button; t1/t2 bound the clickable legend or table.
	 */
	Point b1=null,b2=null,t1=null,t2=null;

	
	//-----------------------------------------------------------------
	public void init(){
		columns=Integer.parseInt(get_param("col","12"));
		rows=Integer.parseInt(get_param("row","2"));
		backColor = new Color(Integer.parseInt(get_param("BC","FFFFFF"),16));
		gradFlg = Integer.parseInt(get_param("grd","0"));
		table = Integer.parseInt(get_param("table","0"));
		sum = Integer.parseInt(get_param("sum","0"));
		sh = Integer.parseInt(get_param("sh","100"));
		try {
			fscal = Float.valueOf(get_param("FS","100")).floatValue();
		}
		catch (NumberFormatException e){
			fscal = 100;
		}
		clabel = new String[columns];
		rlabel = new String[rows];
		data = new float[rows][columns];
		status = new int[rows][columns];
		gColor = new Color[rows];
		mode = new int[rows];
		title =new String[5];
		axis =new int[rows];
		group =new int[rows];
		title[0]=get_param("T","");
		title[1]=get_param("XT","");
		title[2]=get_param("YT","");
		title[3]=get_param("C","");
		title[4]=get_param("DOC","");
		for(int i=0;i<rows;i++){
			axis[i]=Integer.parseInt(get_param("A"+(i+1),"0"));
			rlabel[i]=get_param("RL"+(i+1),"");
			mode[i] = Integer.parseInt(get_param("M"+(i+1),"0"));
			gColor[i]=new Color(Integer.parseInt(get_param("C"+(i+1),"0F0F0F"),16));
			if (mode[i] == 1) {
				// Bar rows default to group i+1, so each bar row gets its own group unless G
				// parameters make rows share one; line rows get group 0.
				group[i] = Integer.parseInt(get_param("G"+(i+1), ValToString(i+1)));
			} else {
				group[i] = 0;
			}
		}
		for(int i=0;i<rows;i++){
			for(int j=0;j<columns;j++){
				// Column labels are read once, during the first row's pass.
				if(i==0){
					clabel[j]=get_param("CL"+(j+1),"");
				}
				status[i][j] = Integer.parseInt(get_param("S"+(i+1)+"."+(j+1),"0"));
				try {
					data[i][j] = Float.valueOf(get_param("D"+(i+1)+"."+(j+1),"0")).floatValue();
				}
				catch (NumberFormatException e){
					data[i][j] = 0;
				}
				// Only left-axis rows feed max and min; right-axis rows are scaled against fscal
				// instead.
				if(axis[i] == 0) {
					// With sum set, each cell becomes its row's running total, e.g. 3, 4, 2
					// becomes 3, 7, 9, so the range check sees the totals.
					if(sum>0 && j > 0) {
						data[i][j] = data[i][j] + data[i][j-1];
					}
					if(data[i][j]>max){
						max = data[i][j];
					}
					if(data[i][j]<min){
						min = data[i][j];
					}
				}
			}
		}
		// renumber the bar groups consecutively
		for(int i=0;i<rows;i++){
			// Any id above the highest number assigned so far is replaced by the next number,
			// together with its later duplicates; e.g. groups 0,5,5,3 become 0,1,1,2 and barNo
			// ends at 2.
			if (group[i] > barNo) {
				for(int ii=i+1;ii<rows;ii++){
					if (group[ii] == group[i]) {
						group[ii] = barNo+1;
					}
				}
				group[i] = barNo+1;
			}
			if (group[i] > barNo) {
				barNo = group[i];
			}
		}
		// Stacked bars can rise past any single value, so the sum of each run of adjacent rows
		// sharing a group is also checked against max and min.
		if (barNo > 0) {
			for(int j=0;j<columns;j++){
				for(int i=0;i<rows;i++){
					if (group[i] > 0 && axis[i] == 0) {
						float ff = 0f;
						int ii=i;
						for(;ii<rows;ii++){
							if (group[i] == group[ii]) {
								ff = ff + data[ii][j];
							} else {
								break;
							}
						}
						if (ff > max) {
							max = ff;
						}
						if (ff < min) {
							min = ff;
						}
						// Skips the rows just summed; the loop's increment then lands on the first
						// row of the next group.
						i = ii-1;
					}
				}
			}
		}
		// Dark backgrounds (channel sum below 350) get near-white lines, light ones near-black.
		if ( backColor.getRed()+backColor.getGreen()+backColor.getBlue() < 350) {
			lineColor = new Color(0xF0F0F0);
		} else {
			lineColor = new Color(0x101010);
		}


		setBackground(backColor);
		int flg = 0;
		// When the negative side is larger, the tick step is chosen from -min and max is
		// afterwards reset to the original top plus one step; e.g. max 20 and min -150 give step
		// 20, min -165 and max 41.
		if(max<-min){
			flg = (int)(max+1);
   			max = -min;
		}
		// At least 0 to 5 is shown, so all-zero data still gets a usable scale.
		if(max<5){max = 5;}
		scaling();
		min = min*1.1f;
		if (flg != 0) {
			max = flg + (int) addv;
		}
		// listeners for resizing and mouse clicks
		SymComponent aSymComponent = new SymComponent();
		this.addComponentListener(aSymComponent);
		SymMouse aSymMouse = new SymMouse();
		this.addMouseListener(aSymMouse);
		
		// The remembered size lets DrawGraph tell when the offscreen image must be rebuilt.
		old_d=getSize();
	}
	
	//-----------------------------------------------------------------
	public synchronized void DrawGraph(Graphics g,Dimension dd,int prt){
		int ra = 0;
		float subv=0;
		if(dd == null){
			d = getSize();
		} else {
			d = dd;
		}
		// Releases the Graphics from the previous call before replacing it.
		if(grf != null) {grf.dispose();}
		if(g == null) {
			// The image is rebuilt only when the size changed, or after stop discarded it.
			if(!old_d.equals(d)){
				if(offs != null) {offs.flush();}
				offs=createImage(d.width,d.height);
				old_d=d;
			}
			if (offs==null){
				offs=createImage(d.width,d.height);
			}
			grf=offs.getGraphics();
		} else {
			grf=g;
		}
		if(prt == 0) {
			XXmag1 = 0;
			XXmag2 = 0;
			YYmag1 = 0;
			YYmag2 = 0;
		} else if (d.width < d.height) {
			XXmag1 = d.width / 10;
			XXmag2 = d.width / 20;
			YYmag1 = d.height / 20;
			YYmag2 = d.height / 20;
		} else {
			XXmag1 = d.width / 20;
			XXmag2 = d.width / 20;
			YYmag1 = d.height / 20;
			YYmag2 = d.height / 10;
		}

		int i;
		for(i=0;i<rows;i++){
			if(axis[i]>0){ra=1;}
		}
		XXMAX=d.width-XXmag1-XXmag2;
		YYMAX=d.height-YYmag1-YYmag2;
		// Text scales with the drawing: FONTSIZE is 2% of the smaller side, e.g. 10 px for a 500
		// px wide area.
		if(XXMAX<YYMAX){FONTSIZE=(int)(XXMAX*0.02);}
		else{FONTSIZE=(int)(YYMAX*0.02);}
		if(table == 0) {
			YBORD = YYMAX;
			Xmag2 = (int)(XXMAX*0.15);
			if(ra>0) {Xmag2 = Xmag2 + fontval(3);}
		} else {
			// Table mode reserves rows+2 text lines below the chart for the value table.
			YBORD = YYMAX - (FONTSIZE * (rows + 2));
			Xmag2 = (int)(XXMAX * 0.05);
		}
		Xmag1 = (int)(XXMAX * 0.15);
		Ymag1 = (int)(YBORD * 0.1);
		Ymag2 = (int)(YBORD * 0.1);
		YMAX = YBORD - (Ymag1 + Ymag2 + 2);
		XMAX = XXMAX - (Xmag1+Xmag2);
		YBORD = YBORD + YYmag2;
		horizon = YBORD - Ymag1;
		x = Xmag1 + XXmag1;
		maxmin = max - min;
		// maxmin is positive here, since max is at least 2 and min at most 0; e.g. YMAX 400 over a
		// 0..260 range gives about 1.54 px per unit.
		yConv = YMAX / maxmin;
		yConv2 = YMAX / fscal;

		// min is zero or negative, so this lifts the zero line by the height of the negative
		// range.
		horizon = horizon + (int)(min * yConv) - 1;
		
		// Column width stays fractional so that columns times xWidth spans XMAX; positions are
		// rounded only when drawn.
		xWidth = (float)XMAX / columns;
		barWidth = (int)(xWidth*barrate);
		set_Font("ＭＳ ゴシック",Font.PLAIN,1);
		if(prt != 1) {
			if(gradFlg == 0) {
				grf.setColor(backColor);
				grf.fillRect(XXmag1,YYmag2,XXMAX,YYMAX);

			} else {
				// fill gradation rectangle.
				float cr=backColor.getRed();
				float cg=backColor.getGreen();
				float cb=backColor.getBlue();
				// ccc is the strongest channel; channels equal to it fade by 0.999 per step and
				// the others by 0.995, so the dominant hue stands out as the tint darkens.
				float ccc=0f;
				if (ccc<cr)
					ccc=cr;
				if (ccc<cg)
					ccc=cg;
				if (ccc<cb)
					ccc=cb;
					
				float ccr=0.995f,ccg=0.995f,ccb=0.995f;
				// calculate coefficient value for changing the darkness or brightness of color.
				if (ccc==cr)
					ccr=0.999f;
				if (ccc==cg)
					ccg=0.999f;
				if (ccc==cb)
					ccb=0.999f;

				// paint the rectangle slice-by-slice from the middle outwards.
				for(int c=0;c<=YYMAX/2;c+=5){
					grf.setColor(new Color((int)cr,(int)cg,(int)cb));
					grf.fillRect(XXmag1,YYMAX/2-c+YYmag2,XXMAX,10);
					grf.fillRect(XXmag1,YYMAX/2+c+YYmag2,XXMAX,10);
					cr=cr*ccr;
					cg=cg*ccg;
					cb=cb*ccb;
				}
			}
		}
		// Half-length of the axis tick marks.
		int dl = fontval(0.25);
		if(max>0){
			// Left-axis labels, ticks and grid lines run from 0 up to max every addv; no grid line
			// is drawn at max, where the frame's top edge lies.
			for( float jj=0;jj<=max;jj=jj+addv){
				int y=(int)(horizon-jj*yConv);
				String val_lbl = ValToString((int)jj);
				int gx=Xmag1+XXmag1-10-FontMet.stringWidth(val_lbl);
				grf.setColor(lineColor);
				grf.drawString(val_lbl,gx,y+fontval(0.55));

				grf.drawLine((int)x-dl,y,(int)x+dl,y);
				grf.drawLine((int)x-dl,y+1,(int)x+dl,y+1);
				grf.setColor(brit(backColor,0.67));
				if (jj <max) {
					grf.drawLine((int)x+dl,y,(int)x+XMAX,y);
				}
			}
			// Right-axis labels divide fscal into div steps and stop once a tick would be above
			// the plot; e.g. fscal 100 with div 5 labels 0, 20, up to 100.
			if(ra>0){
				for(i=0;i<=div;i=i+1){
					int y=(int)(horizon-yConv2*(fscal/div)*i);
					if (y<horizon-YMAX)
						break;
					String val_lbl =  "  " + ValToString((int)((fscal/div*i)+0.5));
					int gx=Xmag1+XXmag1+XMAX;
					grf.setColor(Color.blue);
					grf.drawString(val_lbl,gx,y+fontval(0.55));
					grf.drawLine(gx-dl,y,gx+dl,y);
					grf.drawLine(gx-dl,y+1,gx+dl,y+1);
				}
			}
		}
		// Negative labels and grid lines run from -addv down to min.
		if(min<0){
			subv = -addv;
			for( float jj=subv;jj>=min;jj=jj+subv){
				int y=(int)(horizon+2-jj*yConv);
				String val_lbl = ValToString((int)jj);
				int gx=Xmag1+XXmag1-10-FontMet.stringWidth(val_lbl);
				grf.setColor(lineColor);
				grf.drawString(val_lbl,gx,y+fontval(0.55));
				grf.drawLine((int)x-dl,y,(int)x+dl,y);
				grf.drawLine((int)x-dl,y-1,(int)x+dl,y-1);
				grf.setColor(brit(backColor,0.67));
				if (jj > min) {
					grf.drawLine((int)x+dl,y,(int)x+XMAX,y);
				}
			}
		}
		
		// Every cell is drawn unhighlighted (m = 0); a stacked bar is built one row segment per
		// call.
		for(i=0;i<rows;i++){
			for(int j=0;j<columns;j++){
				prot(i,j,0);
			}
		}
		grf.setColor(lineColor);
		if (sh != 100) {
			set_Font("ＭＳ ゴシック",Font.PLAIN,sh/100.0);
		}
		for(i=0;i<columns;i++){
			int ggx = (int)(x+xWidth*i);
			String Label=clabel[i];
			// Labels lose trailing characters until they fit 90% of the column width.
			while (FontMet.stringWidth(Label) > (int)(xWidth * 0.9)) {
				Label = Label.substring(0,Label.length()-1);
			}
			grf.drawString(Label,ggx+((int)xWidth-FontMet.stringWidth(Label))/2,Ymag2+YYmag2+1+YMAX+fontval(1.5));
		}
		set_Font("ＭＳ ゴシック",Font.BOLD,1);
		if(table == 0) {
			// The legend sits in the right margin, past the right-axis labels if any. Each entry
			// is a dark offset copy of the marker under the coloured one, then the label, with
			// entries two font heights apart.
			int sp = XXMAX+XXmag1-Xmag2;
			if(ra>0) {sp = sp + fontval(3);}
			for(i=0;i<rows;i++){
				grf.setColor(lineColor);
				String Label;
				if (mode[i] == 1) {
					Label = "■";
				} else {
					Label = "━";
				}
				grf.drawString(Label,sp+fontval(1.2),YYmag2+Ymag2+fontval(2.2+(2*i)));
				grf.setColor(gColor[i]);
				grf.drawString(Label,sp+FONTSIZE,YYmag2+Ymag2+fontval(2+(2*i)));
				if(axis[i] == 0){
					grf.setColor(lineColor);
				}
				else{
					grf.setColor(Color.blue);
				}
				Label=rlabel[i];
				grf.drawString(Label,sp+fontval(2.5),YYmag2+Ymag2+fontval(2+(2*i)));
			}
			// t1/t2 bound the legend so that button_check can map a click to a row.
			t1=new Point(sp+FONTSIZE,YYmag2+Ymag2+fontval(1));
			t2=new Point(XXMAX+XXmag1,YYmag2+Ymag2+fontval(1+(2*rows)));
			grf.setColor(lineColor);
		} else {
			// j ends at the left edge of the widest row label, so the markers line up just left of
			// every label.
			int j = Xmag1 + XXmag1;
			for(i=0;i<rows;i++){
				String Label = rlabel[i];
				if(j>Xmag1+XXmag1-FontMet.stringWidth(Label + " ")){
					j = Xmag1+XXmag1-FontMet.stringWidth(Label + " ");
				}
				if(axis[i] == 0){
					grf.setColor(lineColor);
				}
				else{
					grf.setColor(Color.blue);
				}
				grf.drawString(Label,Xmag1+XXmag1-FontMet.stringWidth(Label+" "),YBORD+(FONTSIZE*(i+1)));
			}
			for(i=0;i<rows;i++){
				grf.setColor(lineColor);
				String Label;
				if (mode[i] == 1) {
					Label = "■";
				} else {
					Label = "━";
				}
				grf.drawString(Label,j-fontval(1.3),YBORD+fontval(1.2+i));
				grf.setColor(gColor[i]);
				grf.drawString(Label,j-fontval(1.5),YBORD+(FONTSIZE*(i+1)));
				grf.setColor(lineColor);
			}
			for(i=0;i<rows;i++){
				for(j=0;j<columns;j++){
					table(i,j,0);
				}
			}
			// t1/t2 bound the table cells for click mapping.
			t1=new Point(Xmag1 + XXmag1,YBORD);	
			t2=new Point(Xmag1 + XXmag1 + (int)(xWidth*columns),YBORD+(FONTSIZE*rows));
		}
		set_Font("ＭＳ ゴシック",Font.PLAIN,0.9);
		// title[3] goes right-aligned and title[4] left-aligned just above the plot frame.
		String Label=title[3];
		grf.drawString(Label,XXMAX-Xmag2-FontMet.stringWidth(Label)+XXmag1,Ymag2+YYmag2-fontval(0.2));
		Label=title[4];
		grf.drawString(Label,XXmag1+Xmag1,Ymag2+YYmag2-fontval(0.2));
		set_Font("ＭＳ ゴシック",Font.BOLD,1);
		// title[1] is centred below the column labels.
		Label=title[1];
		grf.drawString(Label,Xmag1+(XMAX-FontMet.stringWidth(Label)) / 2 + XXmag1,YBORD-fontval(0.5));
		Label=title[2];
		// title[2] is drawn vertically at the left, one character per FONTSIZE step, centred on
		// the plot height.
		int j=Label.length();
		int y=(YMAX-(FONTSIZE*j))/2+Ymag2+YYmag2;
		int bou=(Xmag1-FONTSIZE)/4 + XXmag1;
		for(i=0;i<j;i++){
			grf.drawString(Label.substring(i,i+1),bou,y+(FONTSIZE*i));
		}
		grf.setColor(lineColor);
		// Axis lines and ticks are two pixels thick because each line is doubled.
		grf.drawLine((int)x,horizon,(int)x+XMAX,horizon);
		grf.drawLine((int)x,horizon+1,(int)x+XMAX,horizon+1);
		grf.drawLine((int)x+1,Ymag2+YYmag2+1,(int)x+1,Ymag2+YYmag2+1+YMAX);
		set_Font("ＭＳ ゴシック",Font.PLAIN,1);
		float wx = x;
		// columns+1 ticks mark every column boundary on the zero line.
		for(i=0;i<=columns;i++){
			grf.drawLine((int)wx,horizon-fontval(0.25),(int)wx,horizon+fontval(0.25));
			grf.drawLine((int)wx+1,horizon-fontval(0.25),(int)wx+1,horizon+fontval(0.25));
			wx=wx+xWidth;
		}
		grf.setColor(lineColor);
		grf.drawRect(Xmag1+XXmag1,Ymag2+YYmag2+1,XMAX,YMAX);
		// The print button exists only on screen; b1/b2 are what button_check tests clicks
		// against.
		if(prt != 1) {
			b1 = new Point(XXmag1+FONTSIZE,YYmag1+FONTSIZE);
			b2 = new Point(XXmag1+FONTSIZE*5,YYmag1+fontval(2.5));
			grf.setColor(new Color(150,150,150));
			grf.fillRect(b1.x,b1.y,b2.x-b1.x,b2.y-b1.y);
			grf.setColor(new Color(50,50,50));
			grf.drawRect(b1.x,b1.y,b2.x-b1.x,b2.y-b1.y);
			set_Font("Dialog",Font.BOLD,1);
			grf.drawString("印 刷",b1.x+(b2.x-b1.x-FontMet.stringWidth("印 刷"))/2,b2.y-fontval(0.3));
			grf.setColor(new Color(200,200,200));
			grf.drawLine(b1.x,b1.y,b1.x,b2.y);
			grf.drawLine(b1.x,b1.y,b2.x,b1.y);
			grf.setColor(lineColor);
		}
		set_Font("Dialog",Font.BOLD,1.8);
		Label=title[0];
		grf.drawString(Label,(XXMAX-FontMet.stringWidth(Label))/2+XXmag1,YYmag2+FONTSIZE*2);
		set_Font("Dialog",Font.BOLD,0.8);
		// The creation date is shown as year/month/day; Calendar months start at 0, hence the +1.
		Now=Calendar.getInstance();
		Label=Now.get(Calendar.YEAR)+"/"+(Now.get(Calendar.MONTH)+1)+"/"+Now.get(Calendar.DATE)+" 作成\u3000";
		grf.drawString(Label,XXMAX-FontMet.stringWidth(Label)+XXmag1,YYmag2+FONTSIZE+2);
		Label=ART;
		grf.drawString(Label,XXMAX-FontMet.stringWidth(Label)+XXmag1,YYmag2+YYMAX-fontval(0.5));
	}

	/**
	 * Sizes are multiples of FONTSIZE via fontval; FontMet is replaced too, so measurements match
	 * the font just set. grf must already be assigned.
	 */
	private void set_Font(String _font,int type,double size) {
		DFont = new Font(_font,type,fontval(size));
		FontMet = getFontMetrics(DFont);
		grf.setFont(DFont);
	}
	
	/**
	 * Returns the applet parameter, or the default when it is absent.
	 */
	private String get_param(String p_name,String default_){
		String rs=getParameter(p_name);
		if (rs==null){
			return default_;
		}
		return rs;
	}

	/**
	 * Moves each channel halfway toward 255, lightening the colour.
	 */
	private Color dim(Color c){
		return new Color(128+c.getRed()/2,128+c.getGreen()/2,128+c.getBlue()/2);
	}
	
	/**
	 * Factors above 1 brighten and are clamped at 255, e.g. 200 times 1.5 gives 255; factors below
	 * 1 darken.
	 */
	private Color brit(Color c,double x){	   // c: color, x: brightness
		int r=(int)(c.getRed()*x);
		int g=(int)(c.getGreen()*x);
		int b=(int)(c.getBlue()*x);
		if (r>255) r=255;
		if (g>255) g=255;
		if (b>255) b=255;
		return new Color(r,g,b);
	}
	
	private Color inv(Color c){	// invert color
		return new Color(255-c.getRed(),255-c.getGreen(),255-c.getBlue());
	}

	/**
	 * Rounds max up to a multiple of a step picked from its magnitude, then stores the step in
	 * addv and the step count in div. E.g. 250 falls in the over-100 band: (250+19)/20 truncates
	 * to 13, so max becomes 260, addv 20 and div 13. Up to 33, max is kept and the step is 1.
	 */
	private void scaling(){
		if(max>10000000){
			max = (int)((max+1999999)/2000000)*2000000;
			addv = 2000000;
		}
		else if(max>6666666){
			max = (int)((max+999999)/1000000)*1000000;
			addv = 1000000;
		}
		else if(max>3333333){
			max = (int)((max+499999)/500000)*500000;
			addv = 500000;
		}
		else if(max>1000000){
			max = (int)((max+199999)/200000)*200000;
			addv = 200000;
		}
		else if(max>666666){
			max = (int)((max+99999)/100000)*100000;
			addv = 100000;
		}
		else if(max>333333){
			max = (int)((max+49999)/50000)*50000;
			addv = 50000;
		}
		else if(max>100000){
			max = (int)((max+19999)/20000)*20000;
			addv = 20000;
		}
		else if(max>66666){
			max = (int)((max+9999)/10000)*10000;
			addv = 10000;
		}
		else if(max>33333){
			max = (int)((max+4999)/5000)*5000;
			addv = 5000;
		}
		else if(max>10000){
			max = (int)((max+1999)/2000)*2000;
			addv = 2000;
		}
		else if(max>6666){
			max = (int)((max+999)/1000)*1000;
			addv = 1000;
		}
		else if(max>3333){
			max = (int)((max+499)/500)*500;
			addv = 500;
		}
		else if(max>1000){
			max = (int)((max+199)/200)*200;
			addv = 200;
		}
		else if(max>666){
			max = (int)((max+99)/100)*100;
			addv = 100;
		}
		else if(max>333){
			max = (int)((max+49)/50)*50;
			addv = 50;
		}
		else if(max>100){
			max = (int)((max+19)/20)*20;
			addv = 20;
		}
		else if(max>66){
			max = (int)((max+9)/10)*10;
			addv = 10;
		}
		else if(max>33){
			max = (int)((max+4)/5)*5;
			addv = 5;
		}
		else {
			addv = 1;
		}
		div = (int)(max/addv);
	}

	/**
	 * Draws one cell, either as a segment of a stacked bar (mode 1) or as a point with a line from
	 * the previous column. A non-zero m draws the highlighted look over the existing image. The
	 * method uses the layout from the last DrawGraph.
	 */
	private void prot(int row,int column,int m){
		float ff = 0f;
		float wx;
		int ysum,bw,yold=0;
		int si=0,ei=0;
		float fyConv;
		if(axis[row] == 0){
			fyConv = yConv;
		}
		else{
			fyConv = yConv2;
		}
		if (mode[row] == 1) {
			// w is the side gap left by barrate. With several groups the bars share the column,
			// each group offset by about half a bar width; e.g. xWidth 60 with two groups gives w
			// 15, bw 30 and offsets 5 and 21.
			float w = xWidth * (1 - barrate) / 2;
			if (barNo > 1) {
				bw = (int)(xWidth - w);
				bw = (bw*2 / (barNo+1));
				wx = x+(w/3)+((bw/2+1)*(group[row]-1));
			} else {
				wx = x+w;
				bw = barWidth;
			}
			wx = wx + (xWidth*column);
			int gx=(int)wx;
			// Shadow width is a quarter of the bar width.
			sw=bw/4;
			// si and ei are the first and last rows of this row's group; the total of rows si to
			// ei decides whether the stack grows up or down.
			for(int i=0;i<rows;i++) {
				if (group[i] == group[row]) {
					si = i;
					break;
				}
			}
			for(int i=rows-1;i>=0;i--) {
				if (group[i] == group[row]) {
					ei = i;
					break;
				}
			}
			for(int i=si;i<=ei; i++) {
				ff = ff + data[i][column];
			}
			// ysum is the full stack height in pixels; ff is then reused as the running total up
			// to each segment.
			ysum=(int)(ff * fyConv);
			ff = 0;
			grf.setColor(brit(Color.gray,0.5));
			// Upward stack: each row's segment spans from the previous running total yold to its
			// own, with a shadow strip to its right; the top segment's shadow starts sw lower.
			if (ysum >= 0) {
				for(int i=si;i<=ei; i++) {
					ff = ff + data[i][column];
					int y=(int)(ff * fyConv);
					if (row == i) {
						if (y >= ysum-sw) {
							grf.fillRect(gx+bw,horizon-y+sw,sw,y-yold-sw);
						} else {
							grf.fillRect(gx+bw,horizon-y,sw,y-yold);
						}
						// Cells with non-zero status are drawn grey; highlighting uses a
						// brightened row colour instead.
						if(status[row][column] == 0 ){
							grf.setColor(gColor[i]);
						} else {
							grf.setColor(Color.lightGray);
						}
						if(m!=0){
							grf.setColor(brit(gColor[i],1.2));
						}
						grf.fillRect(gx,horizon-y,bw,y-yold);
						if(m==0){
							grf.setColor(lineColor);
						}
						else{
							grf.setColor(brit(gColor[i],1.5));
						}
						grf.drawRect(gx,horizon-y,bw,y-yold);
					}
					yold=y;
				}
			} else {
				// Downward stack: one shadow runs along the whole column, segments hang below the
				// zero line, and the last row also gets a bottom shadow strip.
				grf.fillRect(gx+bw,horizon+sw,sw,-ysum);
				for(int i=si;i<=ei; i++) {
					ff = ff + data[i][column];
					int y=(int)(ff * fyConv);
					if (row == i) {
						if (-y >= sw) {
							grf.fillRect(gx+bw,horizon-yold+sw,sw,-(y-yold));
						} else {
							grf.fillRect(gx+bw,horizon-yold,sw,-(y-yold));
						}
						if(i==ei){
							grf.fillRect(gx+sw,horizon-y,bw,sw);
						}
						if(status[row][column] == 0 ){
							grf.setColor(gColor[i]);
						} else {
							grf.setColor(Color.lightGray);
						}
						if(m!=0){
							grf.setColor(brit(gColor[i],1.2));
						}
						grf.fillRect(gx,horizon-yold,bw,-(y-yold));
						if(m==0){
							grf.setColor(lineColor);
						}
						else{
							grf.setColor(brit(gColor[i],1.5));
						}
						grf.drawRect(gx,horizon-yold,bw,-(y-yold));
					}
					yold=y;
				}
			}
			
		} else {
			// Line rows: the point sits at the column centre. ff is the change from the previous
			// column and ff2 the change to the next; the last column reuses ff.
			wx = x + (float)(xWidth * 0.5);
			int y=horizon-(int)(data[row][column] * fyConv);
			int gx = (int)(wx + (xWidth * column));

			int dl = fontval(0.25);
			if(status[row][column] == 0 ){
				grf.setColor(gColor[row]);
			} else {
				grf.setColor(Color.lightGray);
			}
			if (column == 0) {
				ff = data[row][column];
			} else {
				ff = data[row][column] - data[row][column-1];
			}
			float ff2;
			if (column == columns - 1) {
				ff2= ff;
			} else {
				ff2 = data[row][column + 1] - data[row][column];
			}
			// With cumulative data a flat stretch means zero entries, so points and segments there
			// are skipped; e.g. totals 5, 5, 5 draw nothing at the middle column. Zero values get
			// no dot unless highlighted.
			if((sum == 0 || ff != 0 || ff2 != 0) && (data[row][column] != 0 || m != 0)) {
				grf.fillOval(gx-dl, y-dl, dl*2+1, dl*2+1);
			}
			if (ff != 0 || sum == 0) {
				int ogx,oy;
				if (column == 0) {
					ogx=gx;
					oy=y;
				} else {
					ogx = (int)(wx + (xWidth * (column - 1)));
					oy = horizon-(int)((data[row][column - 1]) * fyConv);
				}
				draw2Line(ogx, oy, gx, y);
			}

			// Highlighting also draws the segment to the next point and a larger dot ringed in the
			// inverted row colour.
			if (m != 0) {
				if (ff2 != 0 || sum == 0) {
					int ogx,oy;
					if (column == columns - 1) {
						ogx=gx;
						oy=y;
					} else {
						ogx = (int)(wx + (xWidth * (column + 1)));
						oy = horizon-(int)((data[row][column + 1]) * fyConv);
					}
					draw2Line(ogx, oy, gx, y);
				}
				dl = fontval(0.4);
				grf.fillOval(gx-dl, y-dl, dl*2+1, dl*2+1);
				grf.setColor(inv(gColor[row]));
				dl = fontval(0.2);
				grf.drawOval(gx-dl, y-dl, dl*2, dl*2);
				dl = fontval(0.15);
				grf.drawOval(gx-dl, y-dl, dl*2, dl*2);
			}
		}
	}
	
	private void draw2Line(int x1,int y1,int x2,int y2) {
		grf.drawLine(x1, y1, x2, y2);
	}
	
	/**
	 * Draws one table cell. Its edges come from rounding both boundaries, so neighbouring cells
	 * meet without gaps. With status 0 and m 0, the caller's current colour is kept. The value is
	 * truncated to int and right-aligned with thousands separators.
	 */
	private void table(int row,int column,int m){
		int wx = (int)(Xmag1+XXmag1+(xWidth*column));
		int wwx = (int)(Xmag1+XXmag1+(xWidth*(column+1)));
		int ixWidth=wwx-wx;
		if(status[row][column] == 0 ){
			if(m!=0){
				grf.setColor(gColor[row]);
			}
		} else {
			grf.setColor(Color.lightGray);
		}
		grf.drawRect(wx,YBORD+(FONTSIZE*row),ixWidth,fontval(1));
		set_Font("ＭＳ ゴシック",Font.PLAIN,0.8);
		String Label=ValToString((int)data[row][column]);
		grf.drawString(Label,wwx-FontMet.stringWidth(Label+" "),YBORD+fontval(row+0.9));
		set_Font("ＭＳ ゴシック",Font.PLAIN,1);
		grf.setColor(lineColor);
	}

	/**
	 * Turns a multiple of FONTSIZE into whole pixels, at least 1; e.g. FONTSIZE 12 and 2.5 give
	 * 30.
	 */
	private int fontval(double x){
		double xx = (FONTSIZE * x);
		if (xx < 1) {
			xx = 1.1;
		}
		return (int)(xx);
	}
	
	/**
	 * Inserts commas every three digits from the right, e.g. 1234567 gives 1,234,567. For
	 * negatives flg starts at -1, so no comma follows the minus sign: -123456 gives -123,456.
	 */
	private String ValToString(int param){
		String ret_str = "";
		int flg = 0;
		if(param < 0){flg=-1;}
		String wrk_str=String.valueOf(param);
		int str_len = wrk_str.length();
		for(int i=str_len;i>0;i--){
			if(flg > 0){
				if(i==3){
					ret_str=ret_str+",";
				}
				else if(i==6){
					ret_str=ret_str+",";
				}
				else if(i==9){
					ret_str=ret_str+",";
				}
			}
			ret_str=ret_str+wrk_str.charAt(str_len-i);
			flg++;
		}
		return ret_str;
	}
	
	Thread	th=null;
	/**
	 * Starts a drawing thread unless one is still pending.
	 */
	public void start()
	{
		if(th == null){
			th=new Thread(this);
			th.start();
		}
	}
	/**
	 * Draws into the offscreen image, asks for a repaint and clears th, so a later start draws
	 * again.
	 */
	public void run()
	{
		try{ Thread.sleep(100); } catch(InterruptedException e){showStatus(e.toString());}
		DrawGraph(null,null,0);
		repaint();
		th=null;
	}
	/**
	 * Only copies the offscreen image; nothing appears until DrawGraph has run.
	 */
	public void paint(Graphics g)
	{
		if(offs != null){g.drawImage(offs,0,0,null);}
	}
	/**
	 * Releases the image and its Graphics; DrawGraph creates a new image when offs is null.
	 */
	public void stop()
	{
		if(grf != null) {grf.dispose();}
		if(offs != null) {offs.flush();}
		grf=null;offs=null;
	}
	public void destroy()
	{
		data=null;
	}
	class SymComponent extends ComponentAdapter
	{
		/**
		 * Redraws the chart at the new size.
		 */
		public void componentResized(ComponentEvent event)
		{
			Object object=event.getSource();
			if(object==graphview.this){
				showStatus("Graph_View Repainting the Graph.");
				DrawGraph(null,null,0);
				repaint();
				showStatus("");
			}
		}
	}
	
	class SymMouse extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			Object object=event.getSource();
			if(object==graphview.this){
				button_check(event.getX(),event.getY());
			}
		}

		/**
		 * A click inside the print button prints the chart at page size, then redraws the screen
		 * copy, because printing overwrote the layout fields. A cancelled print dialog gives a
		 * null PrintJob, and the resulting NullPointerException just clears the status.
		 */
		private void button_check(int x,int y) {
			int bot = 0;
			if (b1 != null && b2 != null) {
				if ((b1.x < x && x < b2.x) && (b1.y < y && y < b2.y)) {
					bot = 1;
					showStatus("Print started.");
					try{
						Container f=getParent();
						// Climbs to the enclosing Frame, which getPrintJob takes as its owner.
						while(!(f instanceof Frame)){f=f.getParent();}
						PrintJob prtJob = getToolkit().getPrintJob((Frame)f, "Graph_View", null);
						Graphics g = prtJob.getGraphics();

						Dimension sz = prtJob.getPageDimension();

						DrawGraph(g,sz,1);

						g.dispose();

						prtJob.end();
						DrawGraph(null,null,0);
						repaint();
						showStatus("");
					} catch(NullPointerException e){
						showStatus("");
					} catch(Exception e){
						showStatus(e.toString());
					}
				}
			}
			if (t1 != null && t2 != null){
				// t2.y >= YBORD holds for the table layout, whose bounds start at YBORD; the
				// legend lies above it. A click on a cell highlights that cell, taking the column
				// from dx/xWidth and the row from dy/FONTSIZE.
				if ((t1.x < x && x < t2.x) && (t1.y < y && y < t2.y) && t2.y >= YBORD){
					int dx=x-t1.x;
					int dy=y-t1.y;
					int i=(int)(dx/xWidth);
					int j=dy/FONTSIZE;
					prot(j,i,1);
					table(j,i,1);
					repaint();
				} else if ((t1.x > x) && (t1.y < y && y < t2.y) && t2.y >= YBORD){
					int dy=y-t1.y;
					int j=dy/FONTSIZE;
					for(int i=0;i<columns;i++){
						prot(j,i,1);
						table(j,i,1);
					}
					repaint();
				} else if ((t1.x < x) && (t1.y < y && y < t2.y) && t2.y < YBORD){
					int dy=y-t1.y;
					int j=dy/fontval(2);
					for(int i=0;i<columns;i++){
						prot(j,i,1);
						table(j,i,1);
					}
					repaint();
				} else if ((t1.x < x && x < t2.x) && t2.y >= YBORD && t1.y-FONTSIZE < y && y < t1.y){
					int dx=x-t1.x;
					int i=(int)(dx/xWidth);
					for(int j=0;j<rows;j++){
						prot(j,i,1);
						table(j,i,1);
					}
					repaint();
				} else if (bot == 0) {
					DrawGraph(null,null,0);
					repaint();
				}
			}
		}
	}
	/**
	 * Bar width for a single bar group, set by DrawGraph.
	 */
	int barWidth;
	/**
	 * Number of bar groups after init renumbers them; 0 means no bars.
	 */
	int barNo = 0;
}
