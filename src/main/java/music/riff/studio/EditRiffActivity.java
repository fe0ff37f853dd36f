/*
 * Runs a step-sequencer riff editor with a drum grid in the upper-left pane and a 48-row note grid
 * in the lower-left pane, both reading and writing the shared step data in TrackMixer.drums and
 * TrackMixer.instruments. A draggable mover image sets the split point, and setSplit lays the two
 * grids and two side panels out around it. Riffs turn into line-based text through riffText and
 * back through parseRiffText; onStop stores the current riff in the private file "lastriff", and
 * onCreate reloads it. Playback hands TrackMixer a per-tick Task that plays the step at playStep,
 * then advances it and wraps it to 0. TrackMixer.init must run before anything that reads the drum
 * or instrument lists.
 */
package music.riff.studio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.util.Vector;

public class EditRiffActivity extends Activity {
 /**
  * Touch modes for the fog overlay; MODE_MOVE lasts from a press on the mover until the finger
  * lifts.
  */
 static final int MODE_NOTHING=0;
 static final int MODE_MOVE=1;

 /**
  * Item ids for the options menu; onOptionsItemSelected switches on them.
  */
 public static final int menuOther=0;
 public static final int menuPlay=1;
 public static final int menuStop=2;
 public static final int menuLoad=4;
 public static final int menuSaveAs=5;

 /**
  * Tempo codes kept in preferences; startPlay maps them to 100, 120 and 150 bpm.
  */
 static final int TEMPO_100=0;
 static final int TEMPO_120=1;
 static final int TEMPO_150=2;

 public static String logTag=">bitRiffer<";

  ImageButton buttonPlay;
  ImageButton buttonStop;
  ImageButton buttonMenu;
 
  ScrollView lenPanel;
  ScrollView insPanel;
  CheckBox   glissando;
  
  RadioButton slapBass;
  RadioButton fingerBass;
  RadioButton distortion;
  RadioButton deaf;
  RadioButton organ;
  RadioButton piano;
  RadioButton steel;
   
  /**
   * Full-screen overlay that initSplit sizes to the whole layout; its touch listener drags the
   * mover and lets other touches through.
   */
  LinearLayout fog;
  BigCanvas leftTop;
  BigCanvas leftBottom;

  ImageView mover;
  RadioButton rb1;
  RadioButton rb34;
  RadioButton rb12;
  RadioButton rb38;
  RadioButton rb14;
  RadioButton rb316;
  RadioButton rb18;
  RadioButton rb116;

  RelativeLayout mainLayout;

  int touchMode=MODE_NOTHING;
  int dragStartX=0;
  int dragStartY=0;
  /**
   * Top-left pixel of the mover. The centre of the mover is the split point every pane is laid out
   * around.
   */
  int shX=100;
  int shY=100;
  
 EditRiffActivity me;
  /**
   * Pixel column left of both grids kept for drum names and key labels; every tap and draw x
   * coordinate is offset by it.
   */
  int nameMargin=50;
  /**
   * Steps in the riff. The length menu offers 32 and 64, and a loaded file may set any value.
   */
  int notesCount=32;
  /**
   * Octaves in the note grid, so it has octaveCount*12 = 48 pitch rows, with hi running 0 at the
   * bottom to 47 at the top.
   */
  int octaveCount=4;
  /**
   * Steps per beat marker: every 8th column line is drawn brighter, and the play band is 8 cells
   * wide.
   */
  int notesQuart=8;
  

// colors
  Paint white11=new Paint();
  Paint white33=new Paint();
  Paint white66=new Paint();
  Paint white99=new Paint();
  Paint whitecc=new Paint();
  Paint whiteff=new Paint();
  Paint txtPaint=new Paint();
  Paint blackff=new Paint();
  
  /**
   * Pixel size of one grid cell, set only through setZoom.
   */
  int cellSize=32;
  int moverSize=48;

  /**
   * Step that the player tick plays next. Values below 0 make the tick do nothing, and values
   * below -1 hide the play band; stopPlay sets -100.
   */
  int playStep=-1;

  int zoom=0;
  int tempo=0;

  String lastriff="";
  /**
   * Start cell of a glissando, remembered from the first tap until the second tap completes it.
   */
  int lastTapHi=0;
  int lastTapStep=0;
  
  boolean glissandoStarted=false;
  
  /**
   * Keeps this activity in me so anonymous Task bodies can pass it to Tools and TrackMixer.
   */
  public EditRiffActivity(){
    Tools.log("constructor for EditRiffActivity");
    me=this;
  }

  /**
   * Resizes the scrollable content of both panes for the new step count. Example: 64 steps at
   * cellSize 32 gives a width of 50+32*64 = 2098 px.
   */
  void setNotesCount(int nn){
    notesCount=nn;
    if(leftTop!=null) leftTop.innerSize(nameMargin+cellSize*notesCount,cellSize*TrackMixer.drums.size());
    if(leftBottom!=null) leftBottom.innerSize(nameMargin+cellSize*notesCount,cellSize*12*octaveCount);
    setSplit();
  }
  
  /**
   * Maps zoom 1..4 to cell sizes 32, 64, 96 and 128, and maps any other value to level 0 with 8 px
   * cells. Scroll shifts go back to 0 because pixel offsets from the old cell size would point at
   * different cells. The mover is resized and the split is laid out again.
   */
  void setZoom(int z){
   if(z==4){ // 128
     zoom=4; 
     cellSize=128;
     moverSize=128; 
     txtPaint.setTextSize(39);
    }else if(z==3){ // 96
      zoom=3; 
      cellSize=96;
      moverSize=96;    
      txtPaint.setTextSize(31);
   }else if(z==2){ // 64 
     zoom=2; 
     cellSize=64;
     moverSize=64;    
     txtPaint.setTextSize(27);
    }else if(z==1){ // 32 - default
     zoom=1; 
     cellSize=32;
     moverSize=48;    
     txtPaint.setTextSize(19);
    }else{   // 8
      zoom=0; 
      cellSize=8;
      moverSize=32;
      txtPaint.setTextSize(8);
    }
    if(leftTop!=null){
      leftTop.shiftX=0;
      leftTop.shiftY=0;
      leftTop.innerSize(nameMargin+cellSize*notesCount,cellSize*TrackMixer.drums.size());
    }
    if(leftBottom!=null){
      leftBottom.shiftX=0;
      leftBottom.shiftY=0;
      leftBottom.innerSize(nameMargin+cellSize*notesCount,cellSize*12*octaveCount);
    }
   if(mover!=null) mover.layout(shX,shY,shX+moverSize,shY+moverSize);

    setSplit();
  }
  
  /**
   * Any unknown code becomes TEMPO_100, so a bad stored preference still gives a valid tempo.
   */
  void setTempo(int z){
    if(z==TEMPO_150) tempo=TEMPO_150; else if(z==TEMPO_120) tempo=TEMPO_120; else tempo=TEMPO_100;
  }

  int getZoom(){ return zoom;}
  int getTempo(){ return tempo;}

  
  
  void loadFromFile(String riffName) throws Exception {
    String info=fileReadText(riffName); 
    parseRiffText(info);
  }

  void parseRiffText(String info) throws Exception {
    stopPlay();
    cleanUp();
    String eol = System.getProperty("line.separator");
    String []strings=info.split(eol);
    // A text with no line break loads nothing and leaves the grid cleared.
    if(strings.length>1){
      String t=strings[0].split(":")[1];
      setNotesCount(Integer.parseInt(t.trim()));
      for(int ii=0;ii< notesCount;ii++){
    	String[] drumLine=strings[ii+1].split(":");	
        for(int dn=0;dn<TrackMixer.drums.size();dn++){
          String p=drumLine[dn+1];
          p=p.split("=")[1];
          if(p.equals("*")) TrackMixer.drums.get(dn).step(ii,true); else TrackMixer.drums.get(dn).step(ii,false);
        }
      }
      
      // Voice lines start after the header and the N drum lines, at index notesCount+1.
      for(int i=0;i<notesCount;i++){
        String[] nots=strings[notesCount+i+1].split(":");
        // A step with no notes has only its "voicesN" prefix, so the split gives one part and the
        // line is skipped.
        if(nots.length>1){
          for(int n=1;n<nots.length;n++){
            // Each part is "instrument/hi,len,gDiff,gLen/..."; e.g. " 1/9,2,0,0/12,2,0,0" adds
            // notes 9 and 12 of length 2 to instrument 1. Only the instrument number is trimmed.
            String[] curr=nots[n].split("/");
            int instrNum=Integer.parseInt(curr[0].trim());
            for(int p=1;p<curr.length;p++){
              String[] hilen=curr[p].split(",");
              int hi=Integer.parseInt(hilen[0]);
              int len=Integer.parseInt(hilen[1]);
              int gh=Integer.parseInt(hilen[2]);
              int gl=Integer.parseInt(hilen[3]);
              TrackMixer.instruments.get(instrNum).addNote(i,hi,len,gh,gl);
            }
          }
        }
      }

    }

  }

  
  /**
   * Drum steps are cleared only for indices below the current notesCount, while every instrument's
   * step list is emptied completely.
   */
  void cleanUp(){
    Tools.log("cleanUp");
    for(int d=0;d<TrackMixer.drums.size();d++){
      for(int s=0;s<notesCount;s++){
        TrackMixer.drums.get(d).step(s,false);
      }
    }
    for(int i=0;i<TrackMixer.instruments.size();i++){
      TrackMixer.instruments.get(i).steps.removeAllElements();  
    }
  }

  /**
   * The defaults apply on first run: zoom level 1 (32 px cells), 120 bpm, and the name "New riff".
   */
  void loadPreferences(){
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    setZoom(settings.getInt("zoom",1));
    setTempo(settings.getInt("tempo",TEMPO_120));
    lastriff=settings.getString("lastriff","New riff");
  }

  void saveToFile(String riffName) throws Exception {
    writeRiffToFile(riffName,riffText());
  }
  
  /**
   * Builds the text read by parseRiffText, e.g. "length: 32", "drum0: 0=*: 1=.: ...", "voices0:
   * 1/9,2,0,0". Every drum is written for every step, but an instrument is written only at steps
   * where it has notes.
   */
  String riffText() throws Exception {
    StringBuilder sb=new StringBuilder();
    sb.append("length: "+notesCount);
    String eol = System.getProperty("line.separator");
    for(int s=0;s<notesCount;s++){
      sb.append(eol+"drum"+s);
      for(int i=0;i< TrackMixer.drums.size();i++){
        SampledDrum drum= TrackMixer.drums.get(i);
        if(drum.step(s)) sb.append(": "+i+"=*"); else sb.append(": "+i+"=.");
      }
    }
    for(int s=0;s<notesCount;s++){
      sb.append(eol+"voices"+s);
      for(int i=0;i< TrackMixer.instruments.size();i++){
        SampledInstrument instrum= TrackMixer.instruments.get(i);
        Vector<NT> notes=instrum.notes(s);
        int sz=notes.size();
        if(sz>0){
          sb.append(": "+i);
          for(int n=0;n<sz;n++){
            NT note=notes.get(n);
            sb.append("/"+note.hi+","+note.len+","+note.glissandoDiff+","+note.glissandoLen);
          }
        }        
      }
    }
    return sb.toString();
  }

  void writeRiffToFile(String riffName,String s) throws Exception {
    fileWriteText(riffName,s); 
  }
  
  /**
   * Auto-saves the grid under the private name "lastriff", which lacks the ".riff" suffix and so
   * stays out of the doLoad list. A failed save is only printed, so zoom, tempo and name are still
   * stored; commit writes them synchronously.
   */
  void savePreferences(){
    try{ saveToFile("lastriff");}catch(Throwable t){ t.printStackTrace();}
    Tools.log("save zoom and tempo");
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt("zoom",getZoom());
    editor.putInt("tempo",getTempo());
    editor.putString("lastriff",lastriff);
    editor.commit();
  }


  /**
   * Sends every drum hit and every note that starts at step s to the mixer, then mixes once for
   * the whole step.
   */
  void playStep(int s){
    for(int i=0;i< TrackMixer.drums.size();i++){
      SampledDrum drum= TrackMixer.drums.get(i);
      if(drum.step(s)){
        TrackMixer.startDrum(drum);
      }
    }
    for(int i=0;i< TrackMixer.instruments.size();i++){
      SampledInstrument instrum=TrackMixer.instruments.get(i);
      Vector<NT> notes=instrum.notes(s);
      for(int n=0;n<notes.size();n++){
        NT note=notes.get(n);
        TrackMixer.startInstrumentNote(instrum,note);
      }
    }
    TrackMixer.mix();
  }
  
  /**
   * Clears the mixer's active lists and starts from step 0. Step duration is (60000/bpm)/4 ms,
   * using integer division first. Example: 120 bpm gives 500/4 = 125 ms, so tickSize = 44.1*125 =
   * 5512.5 samples and the buffer holds 5512 shorts; 100 bpm gives 6615 and 150 bpm gives 4410.
   * Tempo changes therefore take effect only at the next startPlay.
   */
  void startPlay(){
    TrackMixer.mixdrums.removeAllElements();
    TrackMixer.mixinstruments.removeAllElements();
    playStep=0;
    leftTop.postInvalidate();
    leftBottom.postInvalidate();

    int bpm=100;
    if(tempo==TEMPO_120) bpm=120;
    if(tempo==TEMPO_150) bpm=150;
    
    double delay=60000/bpm;
    delay=delay/4.0;
    // samples per tick at 44.1 kHz
    TrackMixer.tickSize=44.1*delay;
    Tools.log("play "+delay+"/"+TrackMixer.tickSize);
    TrackMixer.buffer=new short[(int) TrackMixer.tickSize];
    TrackMixer.bufferReadyPlay=false;
    TrackMixer.startPlayer(new Task(){
      public void execute(){
        if(playStep>=0){
          playStep(playStep);
          // The floor of the int quotient equals the exact quotient only when playStep is a
          // multiple of notesQuart, so both panes repaint once per 8 steps (0, 8, 16, ...) rather
          // than on every tick.
          if(Math.floor(playStep/notesQuart)==(double)playStep/notesQuart){
            leftTop.postInvalidate();
            leftBottom.postInvalidate();
          }
          playStep++;
          // Wraps to step 0 so the riff loops until stopPlay.
          if(playStep>=notesCount) playStep=0;   
        }
      }
    },me);
  }

  /**
   * Setting -100 makes the tick Task skip its body if it runs again, and hides the play band in
   * both draw methods.
   */
  void stopPlay(){
    TrackMixer.stopPlayer(me);
    
    playStep=-100;
    
    leftTop.postInvalidate();
    leftBottom.postInvalidate();
  }

  
  @Override
  protected void onStart(){
    super.onStart();
    Tools.log("onStart");
    
    Intent intent=getIntent();
    if(intent!=null){
      Tools.log("------------------------------------------intent "+intent);
      Uri startupRiff=intent.getData();
      if(startupRiff!=null){
        try{
          String d;
          if(startupRiff.toString().startsWith("http")) d=urlReadText(startupRiff); 
          else
            d=extFileReadText(startupRiff); 
          parseRiffText(d);
          lastriff="exchange";
          intent.setData(null);
        }catch(Throwable t){
          t.printStackTrace();
          Tools.inform("Can't load from "+startupRiff+" ("+t.getMessage()+")",me);
        }
      }
    }        
  }

  @Override
  protected void onStop(){
    super.onStop();
    Tools.log("onStop");
    stopPlay();
    TrackMixer.shutdown(me);
    savePreferences();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Tools.log("onCreate");
    setContentView(R.layout.edit_riff);
    slapBass=(RadioButton)findViewById(R.id.radioSlapBass);
    fingerBass=(RadioButton)findViewById(R.id.radioFingerBass);
    distortion=(RadioButton)findViewById(R.id.radioDistortionGuitar);
    deaf=(RadioButton)findViewById(R.id.radioDeafDistortion);
    organ=(RadioButton)findViewById(R.id.radioOrgan);
    piano=(RadioButton)findViewById(R.id.radioPiano);
    steel=(RadioButton)findViewById(R.id.radioSteelGuitar);
    TrackMixer.init(me);
    
    loadPreferences();
    
    mainLayout=(RelativeLayout)findViewById(R.id.mainLayout);
    leftTop=(BigCanvas)findViewById(R.id.leftTop);
    leftBottom=(BigCanvas)findViewById(R.id.leftBottom);
    lenPanel=(ScrollView)findViewById(R.id.lenPanel);
    insPanel=(ScrollView)findViewById(R.id.insPanel);
    glissando=(CheckBox)findViewById(R.id.glissando);
    
    mover=(ImageView)findViewById(R.id.mover);
    rb1=(RadioButton)findViewById(R.id.radio1);
    rb34=(RadioButton)findViewById(R.id.radio34);
    rb12=(RadioButton)findViewById(R.id.radio12);
    rb38=(RadioButton)findViewById(R.id.radio38);
    rb14=(RadioButton)findViewById(R.id.radio14);
    rb316=(RadioButton)findViewById(R.id.radio316);
    rb18=(RadioButton)findViewById(R.id.radio18);
    rb116=(RadioButton)findViewById(R.id.radio116);
    
    buttonPlay=(ImageButton)findViewById(R.id.imageButtonPlay);
    buttonPlay.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
        startPlay();
      }
    });
    buttonStop=(ImageButton)findViewById(R.id.imageButtonStop);
    buttonStop.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
        stopPlay();
      }
    });
    buttonMenu=(ImageButton)findViewById(R.id.imageButtonMenu);
    buttonMenu.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
        doOtherMenu();
      }
    });
    
    fog=(LinearLayout)findViewById(R.id.fog);
    fog.setOnTouchListener(new View.OnTouchListener(){
      public boolean onTouch(View v,MotionEvent event){
        float xx=event.getX();
        float yy=event.getY();

        boolean ret=false;
        switch(event.getAction()){
          case MotionEvent.ACTION_DOWN:
            // Hit test against the mover square; the offset from the mover's corner is remembered
            // so the image does not jump to the finger.
            float diffX=(xx-mover.getLeft());
            float diffY=(yy-mover.getTop());
            if(diffX>0&&diffX<moverSize&&diffY>0&&diffY<moverSize){
              touchMode=MODE_MOVE;
              dragStartX=(int)(xx-shX);
              dragStartY=(int)(yy-shY);
              ret=true;
            }
          // A press outside the mover returns false, so the touch falls through to the panes and
          // panels under the overlay.
          break;
          case MotionEvent.ACTION_UP:
            touchMode=MODE_NOTHING;
            ret=true;
          break;
          case MotionEvent.ACTION_MOVE:
            if(touchMode==MODE_MOVE){
              // The new mover corner is the finger position minus the offset remembered at
              // ACTION_DOWN; setSplit then relays out all four regions.
              int nx=(int) (-dragStartX+xx);
              int ny=(int) (-dragStartY+yy);
              shX=nx;shY=ny;
              setSplit();
              ret=true;
            }
          break;
        }
        return ret;
      }
    });
       
    initAll();

    // On every global layout pass initSplit puts the mover back at 70% of the width and 30% of the
    // height.
    ViewTreeObserver vto=mainLayout.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
      public void onGlobalLayout(){
        initSplit();
      }
    });

    // Sets playStep to -100 before the first draw, then restores the auto-saved riff; a missing
    // file is only printed.
    stopPlay();
    try{ loadFromFile("lastriff");}catch(Throwable t){ t.printStackTrace();}

  }

  
  /**
   * Note length in steps for the checked length button: rb1 16, rb34 12, rb12 8, rb38 6, rb14 4,
   * rb316 3, rb18 2, and 1 when none of these is checked.
   */
  int currentNoteLen(){
    return rb1.isChecked()?16:rb34.isChecked()?12:rb12.isChecked()?8:rb38.isChecked()?6:rb14.isChecked()?4:rb316.isChecked()?3:rb18.isChecked()?2:1;
  }
  
  public void initSplit(){
    int ww=mainLayout.getWidth();
    int hh=mainLayout.getHeight();
    shX=(int) (0.7*ww);
    shY=(int) (0.3*hh);
    fog.layout(0,0,ww,hh);
    setSplit();
  }
 
  /**
   * Places the panes around the mover centre (cx, cy). Example: a 1000x600 layout with shX=700,
   * shY=180 and moverSize=48 gives cx=724 and cy=204: leftTop 0,0-724,204; leftBottom
   * 0,205-724,600; lenPanel 725,205-1000,600; insPanel 725,0-1000,204. realSize tells each canvas
   * how much of it is visible. It returns early until onCreate has found the views.
   */
  void setSplit(){
    if(mainLayout==null||mover==null) return;
    int ww=mainLayout.getWidth();
    int hh=mainLayout.getHeight();
    mover.layout(shX,shY,shX+moverSize,shY+moverSize);
    leftTop.layout(0,0,shX+moverSize/2,shY+moverSize/2);
    leftTop.realSize(shX+moverSize/2,shY+moverSize/2);

    leftBottom.layout(0,shY+moverSize/2+1,shX+moverSize/2,hh);
    leftBottom.realSize(shX+moverSize/2,hh-shY-moverSize/2-1);
    lenPanel.layout(shX+moverSize/2+1,shY+moverSize/2+1,ww,hh);
    insPanel.layout(shX+moverSize/2+1,0,ww,shY+moverSize/2);
  }

 @Override
  public boolean onCreateOptionsMenu(Menu menu){
    menu.add(0,menuPlay,0,"Play");
    menu.add(0,menuStop,0,"Stop");
    menu.add(0,menuOther,0,"Other...");
    return true;
  }

  /**
   * Playback stops on a change because the tick size is fixed when startPlay runs.
   */
  void menuSelectTempo(){
    Tools.choose("Tempo",getTempo(),new String[]{"Slow (100 bpm)","Normal (120 bpm)","Quick (150 bpm)"},new Task(){public void execute(int nn){stopPlay(); setTempo(nn);}},null,null,me);
  }
  
  /**
   * Preselects "8/4" only for exactly 64 steps; any other length shows as "4/4".
   */
  void menuSelectLength(){
    int t=0;
    if(notesCount==64) t=1;
    Tools.choose("Length",t,new String[]{"4/4","8/4"},new Task(){public void execute(int nn){stopPlay(); if(nn==0) setNotesCount(32); else setNotesCount(64);}},null,null,me);
  }

  String zoomName(int z){
         if(z==4){ // 128
           return "Hugest";
         }else if(z==3){ // 96
           return "Huge";
         }else if(z==2){ // 64 
           return  "Large";
     }else if(z==1){ // 32 - default
           return "Medium";
     }else{   // 8
           return  "Small";
     }
  }
  
  void menuSelectZoom(){
    Tools.choose("Zoom",getZoom(),new String[]{zoomName(0),zoomName(1),zoomName(2),zoomName(3),zoomName(4)},new Task(){public void execute(int nn){setZoom(nn);}},null,null,me);
  }
  
  
  /**
   * Converts a tap to a cell. Example: with cellSize 32, x=114 and y=70 give step (114-50)/32 = 2
   * and drum 70/32 = 2. That drum step is then toggled.
   */
  void leftTopTap(int x,int y){
    int x2=(x-nameMargin)/cellSize;
    int y2=y/cellSize;
    if(x2>=0&&x2<notesCount&&y2>=0&&y2<TrackMixer.drums.size()){
      boolean cur=TrackMixer.drums.get(y2).step(x2);
      TrackMixer.drums.get(y2).step(x2,!cur);
    }
  }

  
  /**
   * Opens a plain-text send intent; if no app can take it, the user sees a message.
   */
  void doFeedback(){
    Intent i=new Intent(android.content.Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{"feedback@riffstudio.example"});
    i.putExtra(android.content.Intent.EXTRA_SUBJECT,getResources().getString(R.string.app_title));
    i.putExtra(android.content.Intent.EXTRA_TEXT,"Fidback:\n");
    try{
      startActivity(i);
    }catch(Throwable t){
      t.printStackTrace();
      Tools.inform("Can't find email client",me);
    }
  }

  
  /**
   * Writes the riff as UTF-8 to "exchange.MusicRiffStudio" in external storage and attaches it as
   * a file Uri. Preferences are saved before the chooser opens. Any failure, including a failed
   * write, shows the same message.
   */
  void doSendTo(){
    Intent i=new Intent(android.content.Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(android.content.Intent.EXTRA_SUBJECT,getResources().getString(R.string.app_title));
    i.putExtra(android.content.Intent.EXTRA_TEXT,"Please check the attached riff.\n\n--\nInstall Music Riff Studio from: https://play.google.com/store/apps/details?id=music.riff.studio\n");
    try{        
      String strFile=Environment.getExternalStorageDirectory().getAbsolutePath()+"/exchange.MusicRiffStudio";
      String r=riffText();
      FileOutputStream fos=new FileOutputStream(strFile);
      Writer out=new OutputStreamWriter(fos,"UTF-8");
      out.write(r);
      out.flush();
      out.close();

      i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+strFile));
      savePreferences();
      startActivity(Intent.createChooser(i,"Send..."));
    }catch(Throwable t){
      t.printStackTrace();
      Tools.inform("Can't find email client",me);
    }
      
  }
  
  /**
   * Lists private files ending in ".riff" and strips the 5-character suffix for display. The
   * dialog offers Load, which sets lastriff only after a successful parse, and Drop, which deletes
   * the file.
   */
  void doLoad(){
    File home=getFilesDir(); 
    String [] children = home.list();
    final Vector<String> riffs=new Vector<String>();
    for (int i=0;i<children.length;i++) {
      if(children[i].endsWith(".riff")){
        riffs.add(children[i].substring(0,children[i].length()-5));
      }
    }
    if(riffs.size()==0) Tools.inform("No riffs",me); else{
      final String [] names=new String[riffs.size()];
      for(int i=0;i<names.length;i++) names[i]=riffs.get(i);
      Tools.choose("Riffs",0,names,new Task("Load"){ public void execute(int nn){
        String name=names[nn]+".riff"; 
        try{ 
          loadFromFile(name); 
          lastriff=names[nn];
        }catch(Throwable t){
          t.printStackTrace(); 
          Tools.inform(t.getMessage(),me);   
        }
      }},new Task("Drop"){ public void execute(int nn){
        String name=names[nn]+".riff";
        me.deleteFile(name); 
      }},null,me);
    }    
  }

  /**
   * Saves under the typed name plus ".riff" so doLoad will list it; lastriff changes only when the
   * write succeeds.
   */
  void doSaveAs(){
    Tools.change("Save as",lastriff,new Task(){public void execute(String s){
      try{
        saveToFile(s+".riff"); 
        lastriff=s;
      }catch(Throwable t){
        Tools.inform(t.getMessage(),me);
      }
    }},me);
  }

  String lengthName(int len){
    return len==64?"8/4":"4/4";
  }

  String tempoName(int t){
    return t==TEMPO_150?"150":t==TEMPO_120?"120":"100";
  }
  
  /**
   * The labels show the current tempo, zoom, length and name as they are when the menu opens.
   */
  void doOtherMenu(){
    Tools.menu("Do",new Task[]{
      new Task("Send feedback [feedback@riffstudio.example]"){ public void execute(){doFeedback();}},
      new Task("Tempo ["+tempoName(tempo)+"]"){ public void execute(){menuSelectTempo();}},
      new Task("Screen zoom ["+zoomName(zoom)+"]"){ public void execute(){menuSelectZoom();}},
      new Task("Riff length ["+lengthName(notesCount)+"]"){ public void execute(){menuSelectLength();}},
      new Task("Load riff"){ public void execute(){doLoad();}},
      new Task("Save riff as ["+lastriff+"]"){ public void execute(){doSaveAs();}},
      new Task("Send riff to..."){ public void execute(){doSendTo();}},
      new Task("Clear riff"){ public void execute(){clearRiff();}},
      new Task("Demo 1"){ public void execute(){loadDemoRiff1();}},
      new Task("Demo 2"){ public void execute(){loadDemoRiff2();}},
      new Task("Demo 3"){ public void execute(){loadDemoRiff3();}}
    },me);
  }
  
  /**
   * Stops playback before cleanUp so the player does not read steps while they are being cleared.
   */
  void clearRiff(){
    stopPlay();
    lastriff="New riff";
    cleanUp();
  }
  
  /**
   * Writes the demo straight into the shared lists. addNote takes (step, hi, len, glissando pitch
   * change, glissando steps), the same order parseRiffText uses. Example: addNote(4,9,1,-3,2)
   * slides from pitch 9 up 3 semitones over 2 steps, because a negative change rises on screen.
   */
  void loadDemoRiff1(){
    clearRiff();
    lastriff="Demo 1";
    setZoom(0);
    setTempo(TEMPO_100);
    TrackMixer.drums.get(3).step(0,true);
    TrackMixer.drums.get(4).step(1,true);
    TrackMixer.drums.get(4).step(2,true);
    TrackMixer.drums.get(4).step(3,true);
    TrackMixer.drums.get(3).step(4,true);
    TrackMixer.drums.get(4).step(5,true);
    TrackMixer.drums.get(4).step(6,true);
    TrackMixer.drums.get(4).step(7,true);
    TrackMixer.drums.get(3).step(8,true);
    TrackMixer.drums.get(4).step(9,true);
    TrackMixer.drums.get(4).step(10,true);
    TrackMixer.drums.get(4).step(11,true);
    TrackMixer.drums.get(3).step(12,true);
    TrackMixer.drums.get(4).step(13,true);
    TrackMixer.drums.get(4).step(14,true);
    TrackMixer.drums.get(4).step(15,true);
    TrackMixer.drums.get(3).step(16,true);
    TrackMixer.drums.get(4).step(17,true);
    TrackMixer.drums.get(4).step(18,true);
    TrackMixer.drums.get(4).step(19,true);
    TrackMixer.drums.get(3).step(20,true);
    TrackMixer.drums.get(4).step(21,true);
    TrackMixer.drums.get(4).step(22,true);
    TrackMixer.drums.get(4).step(23,true);
    TrackMixer.drums.get(5).step(24,true);
    TrackMixer.drums.get(1).step(4,true);
    TrackMixer.drums.get(1).step(12,true);
    TrackMixer.drums.get(1).step(20,true);
    TrackMixer.drums.get(0).step(0,true);
    TrackMixer.drums.get(0).step(2,true);
    TrackMixer.drums.get(0).step(7,true);
    TrackMixer.drums.get(0).step(8,true);
    TrackMixer.drums.get(0).step(9,true);
    TrackMixer.drums.get(0).step(10,true);
    TrackMixer.drums.get(0).step(11,true);
    TrackMixer.drums.get(0).step(16,true);
    TrackMixer.drums.get(0).step(18,true);
    TrackMixer.drums.get(0).step(24,true);
    TrackMixer.instruments.get(0).addNote(0,9,2,0,0);
    TrackMixer.instruments.get(0).addNote(2,9,2,0,0);
    TrackMixer.instruments.get(0).addNote(4,9,1,-3,2);
    TrackMixer.instruments.get(0).addNote(7,9,2,0,0);
    TrackMixer.instruments.get(0).addNote(9,9,2,0,0);
    TrackMixer.instruments.get(0).addNote(11,9,1,0,0);
    TrackMixer.instruments.get(0).addNote(12,9,1,-3,3);
    TrackMixer.instruments.get(0).addNote(16,9,2,0,0);
    TrackMixer.instruments.get(0).addNote(18,9,2,0,0);
    TrackMixer.instruments.get(0).addNote(20,9,1,-3,3);
    TrackMixer.instruments.get(0).addNote(24,9,1,0,0);
    TrackMixer.instruments.get(3).addNote(0,21,2,0,0);
    TrackMixer.instruments.get(3).addNote(2,21,2,0,0);
    TrackMixer.instruments.get(3).addNote(7,21,2,0,0);
    TrackMixer.instruments.get(3).addNote(9,21,2,0,0);
    TrackMixer.instruments.get(3).addNote(11,21,1,0,0);
    TrackMixer.instruments.get(3).addNote(16,21,2,0,0);
    TrackMixer.instruments.get(3).addNote(18,21,2,0,0);
    TrackMixer.instruments.get(3).addNote(24,21,1,0,0);
    TrackMixer.instruments.get(2).addNote(4,21,1,-3,2);
    TrackMixer.instruments.get(2).addNote(12,21,1,-3,3);
    TrackMixer.instruments.get(2).addNote(20,21,1,-3,3);
    TrackMixer.instruments.get(3).addNote(26,33,1,0,0);
    TrackMixer.instruments.get(3).addNote(27,33,1,0,0);
    TrackMixer.instruments.get(2).addNote(28,33,1,0,0);
    TrackMixer.instruments.get(3).addNote(29,33,1,0,0);
    TrackMixer.instruments.get(3).addNote(30,33,1,0,0);
    TrackMixer.instruments.get(2).addNote(31,33,1,0,0);
    // The demo sets notes up to step 31, and this line makes the panes 32 steps wide.
    setNotesCount(32);
  }
  
  void loadDemoRiff2(){
    clearRiff();
    lastriff="Demo 2";
    setZoom(0);
    setTempo(TEMPO_120);
    TrackMixer.drums.get(0).step(0,true);
    TrackMixer.drums.get(0).step(6,true);
    TrackMixer.drums.get(0).step(8,true);
    TrackMixer.drums.get(0).step(14,true);
    TrackMixer.drums.get(0).step(16,true);
    TrackMixer.drums.get(0).step(22,true);
    TrackMixer.drums.get(0).step(24,true);
    TrackMixer.drums.get(0).step(30,true);
    TrackMixer.drums.get(1).step(4,true);
    TrackMixer.drums.get(1).step(12,true);
    TrackMixer.drums.get(1).step(20,true);
    TrackMixer.drums.get(1).step(28,true);
    TrackMixer.drums.get(4).step(0,true);
    TrackMixer.drums.get(4).step(2,true);
    TrackMixer.drums.get(4).step(4,true);
    TrackMixer.drums.get(4).step(6,true);
    TrackMixer.drums.get(4).step(8,true);
    TrackMixer.drums.get(4).step(10,true);
    TrackMixer.drums.get(4).step(12,true);
    TrackMixer.drums.get(4).step(14,true);
    TrackMixer.drums.get(4).step(16,true);
    TrackMixer.drums.get(4).step(18,true);
    TrackMixer.drums.get(4).step(20,true);
    TrackMixer.drums.get(4).step(22,true);
    TrackMixer.drums.get(4).step(24,true);
    TrackMixer.drums.get(4).step(26,true);
    TrackMixer.drums.get(4).step(28,true);
    TrackMixer.drums.get(4).step(30,true);
    TrackMixer.instruments.get(1).addNote(0,9,2,0,0);
    TrackMixer.instruments.get(1).addNote(2,9,2,0,0);
    TrackMixer.instruments.get(1).addNote(4,9,2,0,0);
    TrackMixer.instruments.get(1).addNote(6,9,2,0,0);
    TrackMixer.instruments.get(1).addNote(8,9,2,0,0);
    TrackMixer.instruments.get(1).addNote(10,9,2,0,0);
    TrackMixer.instruments.get(1).addNote(12,12,2,0,0);
    TrackMixer.instruments.get(1).addNote(14,14,2,0,0);
    TrackMixer.instruments.get(1).addNote(16,4,2,0,0);
    TrackMixer.instruments.get(1).addNote(18,4,2,0,0);
    TrackMixer.instruments.get(1).addNote(20,7,2,0,0);
    TrackMixer.instruments.get(1).addNote(22,4,2,0,0);
    TrackMixer.instruments.get(1).addNote(24,7,2,0,0);
    TrackMixer.instruments.get(1).addNote(26,4,2,0,0);
    TrackMixer.instruments.get(1).addNote(28,7,2,0,0);
    TrackMixer.instruments.get(1).addNote(30,4,2,0,0);
    TrackMixer.instruments.get(5).addNote(0,33,6,0,0);
    TrackMixer.instruments.get(5).addNote(6,31,2,0,0);
    TrackMixer.instruments.get(5).addNote(8,33,4,0,0);
    TrackMixer.instruments.get(5).addNote(12,31,2,0,0);
    TrackMixer.instruments.get(5).addNote(14,30,2,0,0);
    TrackMixer.instruments.get(5).addNote(16,31,16,0,0);
    TrackMixer.instruments.get(4).addNote(0,21,6,0,0);
    TrackMixer.instruments.get(4).addNote(0,24,6,0,0);
    TrackMixer.instruments.get(4).addNote(0,28,6,0,0);
    TrackMixer.instruments.get(4).addNote(6,16,2,0,0);
    TrackMixer.instruments.get(4).addNote(6,21,2,0,0);
    TrackMixer.instruments.get(4).addNote(6,24,2,0,0);
    TrackMixer.instruments.get(4).addNote(8,21,4,0,0);
    TrackMixer.instruments.get(4).addNote(8,24,4,0,0);
    TrackMixer.instruments.get(4).addNote(8,28,4,0,0);
    TrackMixer.instruments.get(4).addNote(12,16,2,0,0);
    TrackMixer.instruments.get(4).addNote(12,21,2,0,0);
    TrackMixer.instruments.get(4).addNote(12,24,2,0,0);
    TrackMixer.instruments.get(4).addNote(14,21,2,0,0);
    TrackMixer.instruments.get(4).addNote(14,24,2,0,0);
    TrackMixer.instruments.get(4).addNote(14,28,2,0,0);
    TrackMixer.instruments.get(4).addNote(16,16,12,0,0);
    TrackMixer.instruments.get(4).addNote(16,19,12,0,0);
    TrackMixer.instruments.get(4).addNote(16,23,12,0,0);
    TrackMixer.instruments.get(4).addNote(28,19,2,0,0);
    TrackMixer.instruments.get(4).addNote(28,23,2,0,0);
    TrackMixer.instruments.get(4).addNote(28,28,2,0,0);
    TrackMixer.instruments.get(4).addNote(30,16,2,0,0);
    TrackMixer.instruments.get(4).addNote(30,19,2,0,0);
    TrackMixer.instruments.get(4).addNote(30,23,2,0,0);
    setNotesCount(32);
  }
  
  void loadDemoRiff3(){
    clearRiff();
    lastriff="Demo 3";
    setZoom(0);
    setTempo(TEMPO_150);
    // The length is set first so the panes span all 64 steps used below.
    setNotesCount(64);
    // Drum 0 on every 4th step, 0..60; inside the next loop, drum 2 falls on steps 4, 12, ..., 60
    // and drum 3 on steps 2, 6 and 7 of each 8.
    for(int i=0;i<16;i++) TrackMixer.drums.get(0).step(i*4,true);
    for(int i=0;i<8;i++){
      TrackMixer.drums.get(2).step(i*8+4,true);
      TrackMixer.drums.get(3).step(i*8+2,true);
      TrackMixer.drums.get(3).step(i*8+6,true);
      TrackMixer.drums.get(3).step(i*8+7,true);
    }
    TrackMixer.drums.get(6).step(18,true);
    TrackMixer.drums.get(6).step(20,true);
    TrackMixer.drums.get(6).step(26,true);
    TrackMixer.drums.get(6).step(28,true);
    TrackMixer.drums.get(6).step(58,true);
    TrackMixer.drums.get(6).step(60,true);
    for(int i=0;i<8;i++){
      TrackMixer.instruments.get(0).addNote(i*4,9,4,0,0);
      TrackMixer.instruments.get(1).addNote(i*4,9,2,0,0); 
      TrackMixer.instruments.get(1).addNote(i*4+2,21,2,0,0);
    }
    for(int i=0;i<4;i++){
      TrackMixer.instruments.get(0).addNote(i*4+32,5,4,0,0);
      TrackMixer.instruments.get(1).addNote(i*4+32,5,2,0,0); 
      TrackMixer.instruments.get(1).addNote(i*4+34,17,2,0,0);
    }
    for(int i=0;i<4;i++){
      TrackMixer.instruments.get(0).addNote(i*4+48,7,4,0,0);
      TrackMixer.instruments.get(1).addNote(i*4+48,7,2,0,0); 
      TrackMixer.instruments.get(1).addNote(i*4+50,19,2,0,0);
    }
    
    TrackMixer.instruments.get(4).addNote(0 , 33 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(2 , 36 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(4 , 33 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(6 , 36 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(8 , 33 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(10 , 36 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(12 , 33 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(14 , 36 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(16 , 33 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(22 , 33 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(24 , 33 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(30 , 33 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(32 , 29 , 2 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(34 , 26 , 2 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(36 , 29 , 2 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(38 , 26 , 2 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(40 , 29 , 2 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(42 , 26 , 2 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(44 , 29 , 2 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(46 , 26 , 2 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(48 , 31 , 2 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(50 , 29 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(52 , 31 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(54 , 29 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(56 , 31 , 1 , 0, 0 );
    TrackMixer.instruments.get(4).addNote(62 , 31 , 1 , 0, 0 );
    
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item){
    int id=item.getItemId();
    switch(id){
      case menuOther: doOtherMenu(); break;
      case menuPlay: startPlay(); break;
      case menuStop: stopPlay(); break;
    }
    return false;
  }

 
 /**
  * Writes a dump that marks drums as "i: *" or "i: -" to the private file "last3.riff", reads it
  * back and logs it. The ".riff" suffix makes the file show up in doLoad.
  */
 void doTest(){
    String info="length: "+notesCount;
    String eol = System.getProperty("line.separator");

    try{

    for(int s=0;s<notesCount;s++){
      info+=eol+"drum"+s;
      for(int i=0;i< TrackMixer.drums.size();i++){
        SampledDrum drum= TrackMixer.drums.get(i);
        if(drum.step(s)) info+=": "+i+": *"; else info+=": "+i+": -";
      }
    }

    for(int s=0;s<notesCount;s++){
      info+=eol+"voices"+s;
      for(int i=0;i< TrackMixer.instruments.size();i++){
        SampledInstrument instrum= TrackMixer.instruments.get(i);
        Vector<NT> notes=instrum.notes(s);
        if(notes.size()>0){
          info+=": "+i;
          for(int n=0;n<notes.size();n++){
            NT note=notes.get(n);
            info+="/"+note.hi+","+note.len+","+note.glissandoDiff+","+note.glissandoLen;
          }
        }        
      }
    }
    
      String path="last3.riff";
      fileWriteText(path,info);
      String rez=fileReadText(path);
      Tools.log(rez);
     
      
    }catch(Throwable t){
      t.printStackTrace();
      info+=" /"+t.getMessage();
    }
  
    Tools.inform("info",me);
    
  }

  /**
   * openFileOutput with MODE_PRIVATE replaces any existing file of that name; the text is encoded
   * in the platform default charset.
   */
  void fileWriteText(String path,String text) throws Exception {
    Tools.log("write " + path);
    FileOutputStream fos=openFileOutput(path,MODE_PRIVATE);
    OutputStreamWriter osw=new OutputStreamWriter(fos);
    BufferedWriter bw=new BufferedWriter(osw);
    bw.write(text);
    bw.flush();
    osw.flush();
    fos.flush();
    bw.close();
    osw.close();
    fos.close();
  }
  
  /**
   * Reads the private file one byte at a time to end of stream, then decodes the bytes with the
   * platform default charset. A missing file throws to the caller.
   */
  String fileReadText(String path) throws Exception {
    Tools.log("read " + path);
    FileInputStream fis=openFileInput(path);
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    String txt="";
    for(int i=fis.read();i!=-1;i=fis.read()){
      baos.write(i);
    }
    txt=baos.toString();
    fis.close();
    return txt;
  }

  /**
   * Opens the address with java.net.URL and reads to end of stream; network and HTTP errors are
   * thrown to onStart.
   */
  String urlReadText(Uri path) throws Exception {
    Tools.log("xread " + path);
    URL url=new URL(path.toString());
    BufferedReader in=new BufferedReader(new InputStreamReader(url.openStream()));
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    String txt="";
    for(int i=in.read();i!=-1;i=in.read()){
      baos.write(i);
    }
    txt=baos.toString();
    in.close();
    return txt;
  }

  /**
   * The Uri must be an absolute file: URI, or the File constructor throws
   * IllegalArgumentException, which onStart catches.
   */
  String extFileReadText(Uri path) throws Exception {
    Tools.log("xt read " + path);
    File f=new File(new URI(path.toString()));
    FileInputStream in=new FileInputStream(f);
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    String txt="";
    for(int i=in.read();i!=-1;i=in.read()){
      baos.write(i);
    }
    txt=baos.toString();
    in.close();
    return txt;
  }
  
  
  /**
   * Draws the drum pane with every coordinate offset by the pane's scroll shift. Every
   * notesQuart-th vertical line uses the brighter paint, and drum names sit at the baseline of
   * each row.
   */
  void leftTopDraw(Canvas c){
    int gridWidth=notesCount*cellSize;
    int gridHeight=TrackMixer.drums.size()*cellSize;
    
    c.drawColor(0xff000000);
    RectF shapeRect=new RectF();
     
    for(int x=1;x<notesCount;x++){
      int xx=nameMargin+cellSize*x+leftTop.shiftX();
      int yy=leftTop.shiftY();
      shapeRect.set(xx,yy,xx+1,yy+gridHeight);
      if(Math.floor(x/notesQuart)==(double)x/notesQuart) c.drawRect(shapeRect,white33); else c.drawRect(shapeRect,white11);
    }       
    for(int y=1;y<TrackMixer.drums.size();y++){
      int xx=nameMargin+leftTop.shiftX();
      int yy=cellSize*y+leftTop.shiftY();
      shapeRect.set(xx,yy,xx+gridWidth,yy+1);
      c.drawRect(shapeRect,white33);
    }
    for(int d=0;d<TrackMixer.drums.size();d++){
      c.drawText(TrackMixer.drums.get(d).title,0,(d+1)*cellSize+leftTop.shiftY(),txtPaint);
    }
    for(int br=0;br<notesCount/notesQuart;br++){
      // Beat labels use shY+moverSize/2-2, the bottom edge of this pane, with no vertical shift,
      // so they stay pinned to the bottom while the grid scrolls.
      c.drawText((br+1)+"/4",nameMargin+br*notesQuart*cellSize+leftTop.shiftX(),shY+moverSize/2-2,txtPaint);
    }
    
    for(int x=0;x<notesCount;x++){
      for(int y=0;y<TrackMixer.drums.size();y++){
        if(TrackMixer.drums.get(y).step(x)) drawDrum(c,x,y);
      }
    }
    // A translucent band notesQuart cells wide starts at column playStep-1.
    if(playStep>-1){
      int y=leftTop.shiftY();
      int x=(playStep-1)*cellSize+nameMargin+leftTop.shiftX();
      c.drawRect(new Rect(x,y,x+cellSize*notesQuart,y+TrackMixer.drums.size()*cellSize),white33);
    }
    
  }
 
  /**
   * Draws the note pane: column lines like the drum pane, row lines brighter every 12 rows (octave
   * edges), then each instrument's notes in its legend colour, the key labels, the play band and
   * any pending glissando start.
   */
  void leftBottomDraw(Canvas c){
    int gridWidth=notesCount*cellSize;
    int gridHeight=octaveCount*12*cellSize;
    
    c.drawColor(0xff000000);
    RectF shapeRect=new RectF();
     
    for(int x=1;x<notesCount;x++){
      int xx=nameMargin+cellSize*x+leftBottom.shiftX();
      int yy=leftBottom.shiftY();
      shapeRect.set(xx,yy,xx+1,yy+gridHeight);
      if(Math.floor(x/notesQuart)==(double)x/notesQuart) c.drawRect(shapeRect,white33); else c.drawRect(shapeRect,white11);
    }       
    for(int y=1;y<octaveCount*12;y++){
      int xx=leftBottom.shiftX()+nameMargin;
      int yy=leftBottom.shiftY()+cellSize*y;
      shapeRect.set(xx,yy,xx+gridWidth,yy+1);
      if(Math.floor(y/12)==(double)y/12) c.drawRect(shapeRect,white33); else c.drawRect(shapeRect,white11);
    }
    
    for(int i=0;i< TrackMixer.instruments.size();i++){
      for(int x=0;x<notesCount;x++){
        Vector<NT> notes= TrackMixer.instruments.get(i).notes(x);
        for(int n=0;n<notes.size();n++){
          drawNote(c,notes.get(n).hi,x,getInstrumentColor(i),notes.get(n).len,notes.get(n).glissandoDiff,notes.get(n).glissandoLen);
        }
      }          
    }      
    
    // Within each 12-row octave block, row r from the top holds pitch offset 11-r. The highlighted
    // rows 0, 2, 4, 6, 7, 9 and 11 are offsets 11, 9, 7, 5, 4, 2 and 0, the C-major rows labelled
    // B/H down to C. The octave digit counts down from octaveCount-1 at the top block.
    for(int oct=0;oct<octaveCount;oct++){
      int yy=leftBottom.shiftY()+oct*12*cellSize;
      c.drawRect(new Rect(0,cellSize*0+yy,nameMargin,yy-1+cellSize*0+cellSize),white66);
      c.drawRect(new Rect(0,cellSize*2+yy,nameMargin,yy-1+cellSize*2+cellSize),white66);
      c.drawRect(new Rect(0,cellSize*4+yy,nameMargin,yy-1+cellSize*4+cellSize),white66);
      c.drawRect(new Rect(0,cellSize*6+yy,nameMargin,yy-1+cellSize*6+cellSize),white66);
      c.drawRect(new Rect(0,cellSize*7+yy,nameMargin,yy-1+cellSize*7+cellSize),white66);
      c.drawRect(new Rect(0,cellSize*9+yy,nameMargin,yy-1+cellSize*9+cellSize),white66);
      c.drawRect(new Rect(0,cellSize*11+yy,nameMargin,yy-1+cellSize*11+cellSize),white66);
      c.drawText(""+(octaveCount-oct-1),nameMargin,cellSize*12+yy,txtPaint);
      c.drawText("C",0,cellSize*12+yy,txtPaint);
      c.drawText("D",0,cellSize*10+yy,txtPaint);
      c.drawText("E",0,cellSize*8+yy,txtPaint);
      c.drawText("F",0,cellSize*7+yy,txtPaint);
      c.drawText("G",0,cellSize*5+yy,txtPaint);
      c.drawText("A",0,cellSize*3+yy,txtPaint);
      c.drawText("B/H",0,cellSize*1+yy,txtPaint);
    }
    if(playStep>-1){
      int y=leftTop.shiftY();
      int x=(playStep-1)*cellSize+nameMargin+leftTop.shiftX();
      c.drawRect(new Rect(x,y,x+cellSize*notesQuart,y+octaveCount*12*cellSize),white33);
    }
    drawPreNote(c);
    
  }


  
  /**
   * Row y2 maps to pitch hi = 47 - y2, so the top row is 47. A tap on a cell where the selected
   * instrument has a note removes the note and cancels any glissando. If the glissando box is
   * checked, the first tap stores the start cell and the second adds one sliding note there.
   * Otherwise a plain note of the selected length is added.
   */
  void leftBottomTap(int x,int y){
    int x2=(x-nameMargin)/cellSize;
    int y2=y/cellSize;
    if(x2>=0&&x2<notesCount&&y2>=0&&y2<octaveCount*12){
      boolean needDrop=false;
      SampledInstrument selectedInstrument=getCurrentInstrument();
      int hi=octaveCount*12-y2-1;
      if(selectedInstrument.len(x2,hi)>0){
        selectedInstrument.dropNote(x2,hi);
        needDrop=true;
      }
      if(needDrop){
        glissandoStarted=false;
        glissando.setChecked(false);
      }else if(glissando.isChecked()){
        if(glissandoStarted){
          // second tap: finish the glissando from the remembered start note
          glissandoStarted=false;
          glissando.setChecked(false);
          int noteLen=currentNoteLen();
          // Example: a start at step 4 with hi 9 and an end at step 6 with hi 12 give diffStep 2
          // and diffHi -3, which adds addNote(4,9,len,-3,2). An end tap at or left of the start
          // adds nothing but still ends glissando mode.
          int diffStep=x2-lastTapStep;
          int diffHi=lastTapHi-hi;
          if(diffStep>0){
            selectedInstrument.addNote(lastTapStep,lastTapHi,noteLen,diffHi,diffStep);
          }
          
        }else{
          glissandoStarted=true;
          lastTapStep=x2;
          lastTapHi=hi;
        }
        
      }else{
        glissandoStarted=false;
        glissando.setChecked(false);
        int noteLen=currentNoteLen();
        selectedInstrument.addNote(x2,hi,noteLen,0,0);
      }
      
      leftBottom.invalidate();
    }
  }

    
  /**
   * Colour values are ARGB, so the white paints differ only in alpha. Tap and draw Tasks connect
   * each canvas to the methods here. Each drag Task copies the horizontal shift to the other pane,
   * so step columns stay aligned while vertical scrolls stay separate. The closing setZoom
   * replaces the text size set above and sizes both canvases.
   */
  public void initAll(){
    white11.setColor(0x11ffffff);
    white33.setColor(0x33ffffff);
    white66.setColor(0x66ffffff);
    white99.setColor(0x99ffffff);
    whitecc.setColor(0xccffffff);
    whiteff.setColor(0xffffffff);
    white11.setAntiAlias(true);
    white33.setAntiAlias(true);
    white66.setAntiAlias(true);
    white99.setAntiAlias(true);
    whitecc.setAntiAlias(true);
    whiteff.setAntiAlias(true);
    txtPaint.setAntiAlias(true);
    txtPaint.setColor(0x99ffffff);
    txtPaint.setTextSize(12);
    blackff.setAntiAlias(true);
    blackff.setColor(0xff000000);

    leftTop.innerSize(nameMargin+cellSize*notesCount,cellSize*TrackMixer.drums.size());
    leftTop.tap(new Task(){ public void execute(int x,int y){ leftTopTap(x,y); }});
    leftTop.draw (new Task(){ public void execute(Canvas c){ leftTopDraw(c); }});
    leftBottom.innerSize(nameMargin+cellSize*notesCount,cellSize*12*octaveCount);
    leftBottom.draw (new Task(){ public void execute(Canvas c){ leftBottomDraw(c); }});
    leftBottom.tap(new Task(){ public void execute(int x,int y){ leftBottomTap(x,y); }});
    leftBottom.drag(new Task(){ public void execute(){ leftTop.shift(leftBottom.shiftX(),leftTop.shiftY()); }});
    leftTop.drag(new Task(){ public void execute(){ leftBottom.shift(leftTop.shiftX(),leftBottom.shiftY()); }});
    
    // Each pinch Task moves one zoom level; closer does nothing at level 4 and away does nothing
    // at level 0.
    Task zoomCloser=new Task(){
      public void execute(){
        if(getZoom()==0) setZoom(1); else if(getZoom()==1) setZoom(2); else if(getZoom()==2) setZoom(3); else if(getZoom()==3) setZoom(4);
      }
    }; 
    Task zoomAway=new Task(){
      public void execute(){
        if(getZoom()==1) setZoom(0); else if(getZoom()==2) setZoom(1); else if(getZoom()==3) setZoom(2); else if(getZoom()==4) setZoom(3);
      }
    };
    leftTop.closer=zoomCloser;
    leftTop.away=zoomAway;
    leftBottom.closer=zoomCloser;
    leftBottom.away=zoomAway;
    
    setZoom(getZoom());
      
  }
  
 /**
  * Notes take the text colour of their instrument's radio button so the grid matches the legend;
  * indices outside 0..6 get colour 0.
  */
 int getInstrumentColor(int i){
   switch(i){
     case 0: return slapBass.getCurrentTextColor();
     case 1: return fingerBass.getCurrentTextColor();
     case 2: return distortion.getCurrentTextColor();
     case 3: return deaf.getCurrentTextColor();
     case 4: return organ.getCurrentTextColor();
     case 5: return piano.getCurrentTextColor();
     case 6: return steel.getCurrentTextColor();
   }
   return 0;
 }

  /**
   * The index order matches getInstrumentColor and the instrument numbers in riff text; null is
   * returned when no instrument button is checked.
   */
  SampledInstrument getCurrentInstrument(){
    return slapBass.isChecked()?TrackMixer.instruments.get(0):
      fingerBass.isChecked()?TrackMixer.instruments.get(1):
        distortion.isChecked()?TrackMixer.instruments.get(2):
          deaf.isChecked()?TrackMixer.instruments.get(3):
            organ.isChecked()?TrackMixer.instruments.get(4):
              piano.isChecked()?TrackMixer.instruments.get(5):
                steel.isChecked()?TrackMixer.instruments.get(6):null;
  }

 
  /**
   * Draws only an outlined circle at the stored start cell while waiting for the second glissando
   * tap.
   */
  void drawPreNote(Canvas c){
    if(glissandoStarted){
      Paint back=new Paint();
      back.setAntiAlias(true);
      back.setStrokeWidth(1);
      back.setStrokeCap(Paint.Cap.ROUND);
      RectF shapeRect=new RectF();
        back.setColor(0xffffffff);
        int x=nameMargin+2+leftBottom.shiftX()+cellSize*lastTapStep;
        int y=leftBottom.shiftY()+2+cellSize*(octaveCount*12-lastTapHi-1);
        shapeRect.set(x,y,x+cellSize-4,y+cellSize-4);
        back.setStyle(Paint.Style.STROKE);
        c.drawOval(shapeRect,back);
    }
  }

  
  /**
   * Fills the note cell with an oval inset by 2 px. It then strokes a thick round-capped line from
   * the cell centre across len-1 further cells, with the alpha byte lowered by 0x99 (0xff becomes
   * 0x66). A glissando first slopes lenDiff cells right and hiDiff rows down, then runs flat.
   * Example: at cellSize 32, hiDiff -3 and lenDiff 2 end the slope 64 px right and 96 px up.
   */
  void drawNote(Canvas c,int noteNum,int stepNum,int color,int len,int hiDiff,int lenDiff){
    Paint back=new Paint();
    back.setAntiAlias(true);
    back.setStrokeWidth(cellSize-4);
    back.setStrokeCap(Paint.Cap.ROUND);
    RectF shapeRect=new RectF();
    back.setColor(color);
    int x=nameMargin+2+leftBottom.shiftX()+cellSize*stepNum;
    int y=leftBottom.shiftY()+2+cellSize*(octaveCount*12-noteNum-1);
    shapeRect.set(x,y,x+cellSize-4,y+cellSize-4);
    c.drawOval(shapeRect,back);
    x=nameMargin+leftBottom.shiftX()+cellSize*stepNum+cellSize/2;
    y=leftBottom.shiftY()+cellSize*(octaveCount*12-noteNum-1)+cellSize/2;
    back.setColor(color-0x99000000);
    back.setStyle(Paint.Style.STROKE);
    int x1,y1,x2,y2,x3,y3;
    if(lenDiff>0){
      x1=x;y1=y;
      x2=x1+cellSize*lenDiff;
      y2=y1+cellSize*hiDiff;
      x3=x2+(len-1)*cellSize;
      y3=y2;
      Path path=new Path();
      path.moveTo(x1,y1);
      path.lineTo(x2,y2);
      path.lineTo(x3,y3);
      c.drawPath(path,back);
    }else c.drawLine(x,y,x+(len-1)*cellSize,y,back);
  }
 
  

  /**
   * A drum hit fills its whole cell with the 0x99-alpha white oval, with no inset.
   */
  void drawDrum(Canvas c,int stepNum,int drumNum){
    RectF shapeRect=new RectF();
    int x=nameMargin+leftTop.shiftX()+cellSize*stepNum;
    int y=leftTop.shiftY()+cellSize*drumNum;
    shapeRect.set(x,y,x+cellSize,y+cellSize);
    c.drawOval(shapeRect,white99);
  }
  
}
