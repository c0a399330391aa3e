/*
 * Runs a spot-the-difference game in which a ViewFlipper switches between a level-select page of
 * level buttons, locked ones showing a lock image, and a play page showing two 400x300 pictures.
 * Picking an unlocked level sets img01res and calls startFind. startFind loads that picture's
 * rectangle list from a raw resource, keeps three random regions, restarts a 60-second countdown
 * on djsHandler and repaints both pictures through redrawImg0102. onTouch maps touches into
 * picture space, marks found regions and costs time on misses. Once all three regions are found,
 * showNextGraph moves through the two pictures of each level, unlocks and saves the next level in
 * SharedPreferences, and ends with a dialog after the last picture. Resource ids are computed by
 * adding offsets, so the pictures, button images and rectangle files must each have consecutive
 * ids.
 */
package net.daltevel.findit3b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.domob.android.ads.DomobAdManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

public class main extends Activity implements OnTouchListener {
	
	/**
	 * Name of the SharedPreferences file that stores "passed".
	 */
	protected static final String PREFS_NAME = main.class.getName();
	
	protected static final int RowBtnNum = 3;
	/**
	 * Ids of the first rectangle file, first picture drawable and first level-button image; every
	 * other id of each kind is found by adding an offset to these.
	 */
	protected static final int CntBaseRes = R.raw.c0101;
	protected static final int BaseImgRes = R.drawable.c0101a;
	protected static final int BaseBtnRes = R.drawable.d01;
	/**
	 * 24 pictures in groups of 2 give 12 levels; each picture uses two consecutive drawables, so
	 * one level spans 4 drawable ids.
	 */
	protected static final int TotalPics = 24;
	protected static final int PicsInGroup = 2;
	
	/**
	 * Highest unlocked level index; button i is playable when i <= passed.
	 */
	protected int passed;
	
	private SoundPool snd;
	private int sndbad;
	private int sndgood;
	
	/**
	 * Position of the current picture inside its level, 1 or 2, shown as the second number of the
	 * title.
	 */
	private int findidx;
	
	private TextView findittitle;
	/**
	 * Found markers whose Integer tag is 0 or 1 and records whether usedRects entry 0, 1 or 2 has
	 * been found; redraw and touch code read these tags.
	 */
	private ImageView findind1;
	private ImageView findind2;
	private ImageView findind3;
	private ImageView img01;
	private ImageView img02;
	private ImageView djsimg;
	
	private ViewFlipper vf;
	
	private LinearLayout main;
	private LinearLayout findit;
	/**
	 * Drawable id of the current picture's unchanged image; img01res + 1 is its altered twin.
	 */
	private int img01res;
	private int djsNum;
	private Handler djsHandler;
	private Runnable djsRunnable;
	
	/**
	 * Every region listed in the current rectangle file, in 400x300 picture coordinates.
	 */
	private ArrayList<Rect> tagRects = new ArrayList<Rect>();
	/**
	 * The three regions in play, holding the same Rect objects as tagRects; entry i pairs with
	 * marker findind(i+1).
	 */
	private ArrayList<Rect> usedRects = new ArrayList<Rect>();
	/**
	 * Level buttons in level order, so showNextGraph can unlock one by index.
	 */
	private ArrayList<ImageView> btns = new ArrayList<ImageView>();
	
	/**
	 * Gates onTouch; set true at the end of startFind, false when time runs out or all three
	 * regions are found.
	 */
	private boolean clickable = false;
	
	/**
	 * Returns the package's version name, or an empty string if it is null, empty or the package
	 * lookup throws.
	 */
	public static String getAppVersionName(Context context) { 
        String versionName = ""; 
        try { 
	        PackageManager pm = context.getPackageManager();
	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	        
	        versionName = pi.versionName; 
            if (versionName == null || versionName.length() <= 0) { 
                return ""; 
            } 
        } catch (Exception e) { 
        } 
        return versionName; 
    } 
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Drop the pending countdown tick and next-picture step so neither reaches a dead activity.
		djsHandler.removeCallbacksAndMessages(null);
		snd.release();
		super.onDestroy();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		DomobAdManager.setIsTestMode(false);
        
        LayoutInflater factory = LayoutInflater.from(this);
        
        // Menu is added to the flipper first and the game page second, which showNext and
        // showPrevious rely on.
        main = (LinearLayout) factory.inflate(R.layout.main, null);
        findit = (LinearLayout) factory.inflate(R.layout.findit, null);
        
        {
        	TextView title = (TextView)main.findViewById(R.id.title);
        	title.setText(String.format("青松制作 版本:%s", getAppVersionName(this)));
        }
        
        // find my image
        djsimg = (ImageView)findit.findViewById(R.id.djsimg);
        // Skips the current picture as if solved, including the level unlock logic in
        // showNextGraph.
        Button btnNext = (Button)findit.findViewById(R.id.btnnext);
        btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextGraph();
			}
        });
        // Shows the answer: the full first image on the left and the full altered image on the
        // right, with every listed region outlined, not only the three in play.
        Button btnTest = (Button)findit.findViewById(R.id.btntest);
        btnTest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

		        int RectWidth = 400, RectHeight = 300;

				Bitmap bitmap01 = Bitmap.createBitmap(RectWidth, RectHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas01 = new Canvas(bitmap01);

				Bitmap bitmap02 = Bitmap.createBitmap(RectWidth, RectHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas02 = new Canvas(bitmap02);
				
				Bitmap tmpbitmap = decodeResource(getResources(), img01res);
				Bitmap tmpbitmap2 = decodeResource(getResources(), img01res + 1);

				canvas01.drawBitmap(tmpbitmap, new Rect(0, 0, RectWidth, RectHeight), new Rect(0, 0, RectWidth, RectHeight), new Paint());
				canvas02.drawBitmap(tmpbitmap2, new Rect(0, 0, RectWidth, RectHeight), new Rect(0, 0, RectWidth, RectHeight), new Paint());
				tmpbitmap = decodeResource(getResources(), img01res + 1);
				
				Paint p = new Paint();
				p.setFilterBitmap(true);
				int i;
				for (i=0; i < usedRects.size(); i++)
				{
					canvas02.drawBitmap(tmpbitmap, usedRects.get(i), usedRects.get(i), p );
				}
				
		        p.setStyle(Style.STROKE);
		        p.setColor(Color.RED);
		        p.setStrokeWidth(3);
		        
		        for (i=0; i<tagRects.size(); i++)
		        {
		        //回执们画点
					canvas01.drawRect(tagRects.get(i), p);
					canvas02.drawRect(tagRects.get(i), p);
		        }
				
				img01.setImageBitmap(bitmap01);
				img02.setImageBitmap(bitmap02);
				img01.invalidate();
				img02.invalidate();
			}
        });
        
        vf = new ViewFlipper(this);

        setContentView(vf);
        vf.addView(main);
        vf.addView(findit);
        
        // Two streams let the hit and miss sounds overlap.
        snd = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
        sndgood = snd.load(this, R.raw.good, 0);
        sndbad = snd.load(this, R.raw.bad, 0);
        
        findittitle = (TextView)findit.findViewById(R.id.findittitle);
        findind1 = (ImageView)findit.findViewById(R.id.findind1);
        findind2 = (ImageView)findit.findViewById(R.id.findind2);
        findind3 = (ImageView)findit.findViewById(R.id.findind3);
        img01 = (ImageView)findit.findViewById(R.id.img01);
        img02 = (ImageView)findit.findViewById(R.id.img02);
        
        // One handler serves both pictures; touch coordinates are scaled per view, so either side
        // works.
        img01.setOnTouchListener(this);
        img02.setOnTouchListener(this);
        
        djsHandler = new Handler();
        // Ticks once a second, reposting itself until djsNum reaches 0.
        djsRunnable = new Runnable() {
			@Override
			public void run() {
				djsNum --;
				updateDJSImg();
				if (djsNum <= 0)
				{
					clickable = false;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(main.this);
					builder.setIcon(R.drawable.icon);
					builder.setTitle("呵呵");
					builder.setMessage("午时三刻已到");
					builder.setPositiveButton("重新开始", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							// Restarts at the first picture of the current level: with img01res at
							// BaseImgRes + 6 (level 1, second picture), 6 / 2 / 2 = 1, so img01res
							// becomes BaseImgRes + 4.
							int groupidx = (img01res - BaseImgRes) / 2 / PicsInGroup;
							
							img01res = BaseImgRes + groupidx * 2 * PicsInGroup;
							findidx =1;
							startFind();
						}
					});
					builder.setNeutralButton("选关", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// No tick is reposted here, so the countdown stays stopped while the
							// menu is shown.
							vf.showPrevious();
						}
					});
					builder.setCancelable(false);
					builder.show();
					
				}
				else
				{
					djsHandler.postDelayed(djsRunnable, 1000);
				}
			}
        };
        
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
		        LinearLayout layout = (LinearLayout)main.findViewById(R.id.btnLayout);
		        // Rounds up so a partial final group still gets a button; here 24 / 2 is exactly
		        // 12.
		        int btnNums = TotalPics / PicsInGroup;
		        if (btnNums * PicsInGroup < TotalPics)
		        	btnNums ++;
		        
		        LinearLayout rowLayout = null;

		        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		        // Defaults to 0, so the first level is unlocked on a fresh install.
		        passed = settings.getInt("passed", 0);
		        
		        WindowManager manage =  getWindowManager();
		        Display display = manage.getDefaultDisplay();
		        // Splits the width minus 40 px among three buttons, less 10 px each: a 480 px
		        // display gives 440 / 3 - 10 = 136 px squares.
		        int imgWidth = (display.getWidth() - 40) / RowBtnNum - 10;
		        for (int i=0; i<btnNums; i++)
		        {
		        	if (i % RowBtnNum == 0)
		        		rowLayout = new LinearLayout(main.this);
		        	
		        	ImageView view = new ImageView(main.this);
		        	view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ImageView view = (ImageView)v;
							int btnidx = (Integer)view.getTag();
							
							// Reads the live passed field, so levels unlocked during play open
							// without rebuilding the buttons.
							if (btnidx <= passed)
							{
								float volume = getVolume();
								snd.play(sndgood, volume, volume, 0, 0, 1);
								
								vf.showNext();
								findidx = 1;
								// Each level spans 4 drawable ids, so level 2 starts at BaseImgRes
								// + 8.
								img01res = BaseImgRes + btnidx * 2 * PicsInGroup;
								
								startFind();
							}
						}
		        	});
		        	view.setScaleType(ScaleType.FIT_CENTER);
		        	view.setTag(Integer.valueOf(i));
		        	btns.add(view);
		        	if (i <= passed)
		        		view.setImageResource(BaseBtnRes + i);
		        	else
		        		view.setImageResource(R.drawable.suo);
		        	rowLayout.addView(view, new LinearLayout.LayoutParams(imgWidth, imgWidth));
		        	
		        	// A row is attached to the page when its third button is added.
		        	if (i % RowBtnNum == RowBtnNum - 1)
		        		layout.addView(rowLayout);
		        }
		        // Attaches a final partial row; when the count divides by 3 the last row is
		        // already attached and this is skipped.
		        if(layout.indexOfChild(rowLayout) < 0)
		        	layout.addView(rowLayout);
			}
        }, 100);
    }
    
    /**
     * Sets the target density to the resource's own density so the bitmap keeps its stored pixel
     * size instead of being scaled to the screen, which keeps it aligned with the 400x300
     * rectangle coordinates.
     */
    private Bitmap decodeResource(Resources resources, int id) {
        TypedValue value = new TypedValue();
        resources.getValue(id, value, true);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTargetDensity = value.density;
        return BitmapFactory.decodeResource(resources, id, opts);
    }
    
    private void updateDJSImg() {
		Bitmap bitmap = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888);

		Paint p = new Paint();
		p.setStyle(Style.FILL);
        p.setColor(Color.RED);
        p.setStrokeWidth(3);
        
		Canvas canvas = new Canvas(bitmap);
		// Six degrees per second: 60 s fills 360 degrees, and 15 s draws a 90-degree quarter.
		float du = djsNum * 6;
		canvas.drawArc(new RectF(0,0,70,70), 0, du, true, p);
		
		Paint p1 = new Paint();
		p1.setTextSize(30);
		canvas.drawText(String.format("%02d", djsNum), 19, 47, p1);
		
		djsimg.setImageBitmap(bitmap);
		djsimg.invalidate();
    }
    
    /**
     * Reads the whole stream byte by byte and decodes it as GBK text.
     */
    private String convertStreamToStringRaw(InputStream is) throws java.io.IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int i = is.read() ;
        while (i != -1) {
            baos.write(i);
            i = is.read();
        }
        return baos.toString("GBK");

    }
    
    /**
     * Returns a value in min..max inclusive, since nextInt(max - min + 1) gives 0..max-min before
     * min is added. A fresh Random is seeded from the clock on each call, and the 2 ms sleep keeps
     * back-to-back calls from sharing a millisecond seed.
     */
    public static int getRandomInt(int min, int max)
    {
        int r = 0;
        try {
            Thread.sleep(2);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        Random randomizer = new Random(System.currentTimeMillis());
        r = randomizer.nextInt(max - min +1) + min;
         
        return r;
    }

    /**
     * Ringer volume as a fraction of its maximum, e.g. 3 of 7 gives about 0.43; a maximum of 0
     * falls back to full volume.
     */
    private float getVolume() {
		AudioManager	mgrAudio = (AudioManager)getSystemService(AUDIO_SERVICE);
		int value = mgrAudio.getStreamVolume(AudioManager.STREAM_RING);
		int maxValue = mgrAudio.getStreamMaxVolume(AudioManager.STREAM_RING);
		
		return maxValue > 0? (float)value / maxValue : 1.0F;
    }
    
    /**
     * Resets the timer, markers and regions for the picture at img01res; callers set img01res and
     * findidx first.
     */
    private void startFind() {
    	djsNum = 60;
        findittitle.setText(String.format("Level %d-%d",
	        		(img01res - BaseImgRes) / 2 / PicsInGroup + 1, findidx));
	    
	    // Removing before posting keeps a single tick chain when startFind runs while a countdown
	    // is live.
	    djsHandler.removeCallbacks(djsRunnable);
	    djsHandler.postDelayed(djsRunnable, 1000);
	    
        findind1.setImageResource(R.drawable.mzd);
        findind1.setTag(Integer.valueOf(0));
        findind2.setImageResource(R.drawable.mzd);
        findind2.setTag(Integer.valueOf(0));
        findind3.setImageResource(R.drawable.mzd);
        findind3.setTag(Integer.valueOf(0));
        
    	// One rectangle file per picture: the picture index (img01res - BaseImgRes) / 2 is added
    	// to CntBaseRes, so the fourth picture reads CntBaseRes + 3.
    	InputStream is = this.getResources().openRawResource(CntBaseRes + (img01res - BaseImgRes) / 2);
	    
        if (is!=null) {
        		try {
					String myText = convertStreamToStringRaw(is);
					
					// Each non-empty line is "x y width height" with single spaces; extra spaces
					// change the token count and the line is dropped.
					String tags[] = myText.trim().split("\n");
					tagRects.clear();
					usedRects.clear();
					
					int i;
					for (i=0; i<tags.length; i++)
					{
						if (tags[i].length() > 0)
						{
							String[] numbers = tags[i].trim().split(" ");
							Log.d("myown", tags[i]);
							
							if (numbers.length == 4)
							{
								// Width and height become right and bottom edges: "10 20 30 40"
								// gives Rect(10, 20, 40, 60).
								tagRects.add( new Rect(Integer.parseInt(numbers[0].trim()),
										Integer.parseInt(numbers[1].trim()),
										Integer.parseInt(numbers[2].trim()) + Integer.parseInt(numbers[0].trim()),
										Integer.parseInt(numbers[3].trim()) + Integer.parseInt(numbers[1].trim())
										));
						
								usedRects.add(tagRects.get(tagRects.size()-1));
							}
						}
					}
					
					// Removes random entries until three remain; with 5 regions, two removals. The
					// modulo keeps the index inside the shrinking list. Redraw and onTouch read
					// entries 0 to 2, so each file must yield at least three valid lines.
					int needRemove = usedRects.size() - 3;
					for (i=0; i<needRemove; i++)
					{
						usedRects.remove(getRandomInt(0, tagRects.size()) % usedRects.size());
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
        }
        
        // Pictures are drawn before touches are enabled.
        redrawImg0102();

        clickable = true;
    }
    
    /**
     * Both bitmaps start from the unchanged image, then only the three usedRects areas of the
     * right one are copied from the altered image, so the pictures differ only there; found
     * regions are outlined in red on both.
     */
    private void redrawImg0102() {
        {
	        int RectWidth = 400, RectHeight = 300;
			Bitmap bitmap01 = Bitmap.createBitmap(RectWidth, RectHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas01 = new Canvas(bitmap01);

			Bitmap bitmap02 = Bitmap.createBitmap(RectWidth, RectHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas02 = new Canvas(bitmap02);
			
			Bitmap tmpbitmap = decodeResource(getResources(), img01res);
			
			canvas01.drawBitmap(tmpbitmap, new Rect(0, 0, RectWidth, RectHeight), new Rect(0, 0, RectWidth, RectHeight), new Paint());
			canvas02.drawBitmap(tmpbitmap, new Rect(0, 0, RectWidth, RectHeight), new Rect(0, 0, RectWidth, RectHeight), new Paint());
			
			tmpbitmap = decodeResource(getResources(), img01res + 1);
			
			Paint p = new Paint();
			p.setFilterBitmap(true);
			int i;
			for (i=0; i < usedRects.size(); i++)
			{
				// Using the same Rect as source and destination copies the region in place, pixel
				// for pixel.
				canvas02.drawBitmap(tmpbitmap, usedRects.get(i), usedRects.get(i), p );
			}
			
	        p.setStyle(Style.STROKE);
	        p.setColor(Color.RED);
	        p.setStrokeWidth(3);
	        
	        // Marker n outlines usedRects entry n-1.
	        if (((Integer)findind1.getTag()).intValue() == 1)
	        {
		        canvas01.drawRect(usedRects.get(0), p);
				canvas02.drawRect(usedRects.get(0), p);
			            }
	        
	        if (((Integer)findind2.getTag()).intValue() == 1)
	        {
		        canvas01.drawRect(usedRects.get(1), p);
				canvas02.drawRect(usedRects.get(1), p);										        
			            }
	        
	        if (((Integer)findind3.getTag()).intValue() == 1)
	        {
		        canvas01.drawRect(usedRects.get(2), p);
				canvas02.drawRect(usedRects.get(2), p);										        
			            }
			            
			img01.setImageBitmap(bitmap01);
			img02.setImageBitmap(bitmap02);
        }
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean goodPoint = false;
		if (clickable)
		{
			float x = event.getX();
			float y = event.getY();
			
			// Scales view coordinates to picture space: a touch at (200, 150) on an 800x600 view
			// tests point (100, 75).
			float xo = 400 * x / v.getWidth();
			float yo = 300 * y / v.getHeight();
			
			// All three regions are tested, so one touch can find overlapping regions.
			if (usedRects.get(0).contains((int)xo, (int)yo))
			{
				// A touch on an already found region sets no flag and so counts as a miss.
				if (((Integer)findind1.getTag()).intValue() != 1)
				{
				    findind1.setImageResource(R.drawable.zd);
			        findind1.setTag(Integer.valueOf(1));
			        
			        redrawImg0102();
			        img01.invalidate(usedRects.get(0));
			        img02.invalidate(usedRects.get(0));
			        goodPoint = true;
				}
			}
			
			if (usedRects.get(1).contains((int)xo, (int)yo))
			{
				if (((Integer)findind2.getTag()).intValue() != 1)
				{
				    findind2.setImageResource(R.drawable.zd);
			        findind2.setTag(Integer.valueOf(1));
			        
			        redrawImg0102();
			        goodPoint = true;
				}
			}
			
			if (usedRects.get(2).contains((int)xo, (int)yo))
			{
				if (((Integer)findind3.getTag()).intValue() != 1)
				{
				    findind3.setImageResource(R.drawable.zd);
			        findind3.setTag(Integer.valueOf(1));
			        
			        redrawImg0102();
			        goodPoint = true;
				}
			}

			float volume = getVolume();

			if (goodPoint)
				snd.play(sndgood, volume, volume, 0, 0, 1);
			else
			{
				snd.play(sndbad, volume, volume, 0, 0, 1);
				
				// Each miss costs 6 seconds, clamped to 1 so the next tick ends the round: 4 left
				// becomes -2, then 1.
				djsNum -= 6;
				if (djsNum < 1)
					djsNum = 1;
			}
			
			if (((Integer)findind1.getTag()).intValue() == 1 &&
					((Integer)findind2.getTag()).intValue() == 1 &&
					((Integer)findind3.getTag()).intValue() == 1)
			{
				clickable = false;
				
				// The next picture is posted on djsHandler after 1 s; its startFind replaces the
				// running countdown.
				djsHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showNextGraph();
					}
				}, 1000);
			}
		}
		
		// Returning false leaves the event unconsumed.
		return false;
	}
	
	/**
	 * Advances to a level's second picture, or at a level's end unlocks the next level, then loads
	 * the following picture or shows the final dialog.
	 */
	private void showNextGraph()
	{
		if (findidx < 2)
			findidx ++;
		else
		{
			findidx = 1;
			
			// img01res + 2 is the next picture's first drawable, so this is the level being
			// entered: finishing level 0 at BaseImgRes + 2 gives 4 / 2 / 2 = 1.
			int curStage = (img01res+2 - BaseImgRes) / 2 / PicsInGroup;
	    	int totalGroup = TotalPics / PicsInGroup;
	    	if (totalGroup * PicsInGroup < TotalPics)
	    		totalGroup ++;

			// After the last level curStage is 12 and has no button, so nothing is unlocked.
			if (curStage < totalGroup)
			{
				ImageView v = btns.get(curStage);
				v.setImageResource(BaseBtnRes + curStage);
				
				// Progress only rises, so replaying an earlier level never lowers the saved value.
				if (passed < curStage)
				{
					passed = curStage;
			        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			        SharedPreferences.Editor editor = settings.edit();
			        editor.putInt("passed", passed);
			        editor.commit();
			        
			        Toast.makeText(this, String.format("第%d关已解锁", passed+1), 1000).show();
				}
			}
		}
		
		// Advances while the picture index is below 23, the last of 24 pictures; index 23 ends the
		// game.
		if ((img01res - BaseImgRes) / 2 < TotalPics - 1)
		{
			img01res += 2;

			startFind();
		}
		else
		{
			// i win, i'm happy...
			djsHandler.removeCallbacks(djsRunnable);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon);
			builder.setTitle("呵呵");
			builder.setMessage("恭喜全部过关！");
			builder.setCancelable(false);
			builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					vf.showPrevious();
				}
			});
			
			builder.show();
		}
	}

	@Override
	public void onBackPressed() {
		
		// The countdown is stopped whichever page is showing.
		djsHandler.removeCallbacks(djsRunnable);
		
		if (vf.getCurrentView() == findit)
			vf.showPrevious();
		else
			finish();
	}

}
