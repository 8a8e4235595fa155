/*
 * Drives the main screen of an app that controls a two-channel stimulation unit through the estim
 * service. onCreate builds the BA runtime and polls until the first layout pass is done. It then
 * raises activity_create and activity_resume, which load the tabbed layout and refill it from
 * saved settings. Button, spinner, seekbar and accelerometer handlers turn user actions into
 * command strings, sent through _sendstimcommand to estim's sendStimCommand, or into
 * _targetsettings ramps handed to estim's adjustTo. State is shared through public statics:
 * estim's levels and modes are read back by _updatedisplay, and the six local favourites live in
 * _localfavs and are persisted through statemanager. Dialog flows that wait for msgbox_result are
 * ResumableSub state machines that the runtime resumes.
 */
package org.galvora.estimandroid2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.agraham.dialogs.InputDialog;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.constants.Colors;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.ViewWrapper;
import anywheresoftware.b4a.objects.collections.JSONParser;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.phone.Phone;
import anywheresoftware.b4a.samples.httputils2.httpjob;
import anywheresoftware.b4a.samples.httputils2.httputils2service;

import de.amberhome.actionbarhelper.MenuItemWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import uk.co.martinpearman.b4a.tabhostextras.TabHostExtras;

public class main extends Activity implements B4AActivity{
	/**
	 * The instance now in the foreground. onCreate and onResume set it and onPause clears it.
	 * Every static handler below reaches the views through it, so they work only while an instance
	 * is current.
	 */
	public static main mostCurrent;
	/**
	 * Set once WaitForLayout has seen a measured layout, so later polls and duplicate posts return
	 * at once.
	 */
	static boolean afterFirstLayout;
	/**
	 * Passed to activity_create as FirstTime and cleared right after, so the one-time setup there
	 * runs once per process.
	 */
	static boolean isFirst = true;
    private static boolean processGlobalsRun = false;
	BALayout layout;
	/**
	 * Shared by all instances of this activity. The first onCreate in the process creates it, and
	 * later instances reuse it.
	 */
	public static BA processBA;
    BA activityBA;
    ActivityWrapper _activity;
    java.util.ArrayList<B4AMenuItem> menuItems;
	public static final boolean fullScreen = true;
	public static final boolean includeTitle = false;
    /**
     * Weak reference to an instance that paused without finishing. A newer onCreate finishes it so
     * that two instances never coexist.
     */
    public static WeakReference<Activity> previousOne;
    public static boolean _connected = false;
public static boolean _ecsmode = false;
public static anywheresoftware.b4a.objects.collections.List _favourites = null;
public static boolean _highpower = false;
public static boolean _btmode = false;
/**
 * Six favourite slots, where "" marks an empty slot. Filled entries have the form
 * "H|L,programIndex,A,B,C,D", as built by _storecurrentsetting.
 */
public static String[] _localfavs = null;
public static String _appversion = "";
public static int _appinfo = 0;
public static String _newbuild = "";
/**
 * Both timers are created disabled in _process_globals. _progtimer ends a jolt by sending K when
 * it ticks.
 */
public static anywheresoftware.b4a.objects.collections.List _cmdsequence = null;
public static anywheresoftware.b4a.objects.Timer _seqtimer = null;
public static anywheresoftware.b4a.objects.Timer _progtimer = null;
public static int _launch = 0;
public static int _currentfave = 0;
public static boolean _favsstored = false;
/**
 * Boost offsets for channels A and B plus the ramp time in seconds. They start at 5, 5 and 30 and
 * are changed through _boost_longclick.
 */
public static int _boosta = 0;
public static int _boostb = 0;
public static int _boosttime = 0;
public static anywheresoftware.b4a.phone.Phone.PhoneAccelerometer _axel = null;
/**
 * Bounds of the motion box. They are widened while calibrating and then used to detect movement.
 * All six start at 0f, so the box always contains the origin.
 */
public static float _xmin = 0f;
public static float _xmax = 0f;
public static float _ymin = 0f;
public static float _ymax = 0f;
public static float _zmin = 0f;
public static float _zmax = 0f;
/**
 * Remaining one-second calibrator ticks, counted down from 10 in _calibrator_tick.
 */
public static int _calcount = 0;
public static boolean _calibrated = false;
public static boolean _motionenabled = false;
public static anywheresoftware.b4a.objects.Timer _caltimer = null;
public static int _lasttab = 0;
public static long _lastchange = 0L;
public static String _launchtarget = "";
public static boolean _restartmotion = false;
public static int[] _colsa = null;
public static int[] _colsb = null;
public static int _graphsize = 0;
public static int _graphbase = 0;
/**
 * Counts back presses. The second press exits the app.
 */
public static int _closecounter = 0;
public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4a.objects.CompoundButtonWrapper.ToggleButtonWrapper _connecttoggle = null;
public anywheresoftware.b4a.objects.ButtonWrapper _allstop = null;
public anywheresoftware.b4a.objects.CompoundButtonWrapper.ToggleButtonWrapper _powerlevel = null;
public anywheresoftware.b4a.objects.SpinnerWrapper _powermode = null;
public anywheresoftware.b4a.objects.SpinnerWrapper _program = null;
public anywheresoftware.b4a.objects.ButtonWrapper _aminus = null;
public anywheresoftware.b4a.objects.ButtonWrapper _bminus = null;
public anywheresoftware.b4a.objects.ButtonWrapper _aplus = null;
public anywheresoftware.b4a.objects.ButtonWrapper _bplus = null;
public anywheresoftware.b4a.objects.LabelWrapper _levela = null;
public anywheresoftware.b4a.objects.LabelWrapper _levelap2 = null;
public anywheresoftware.b4a.objects.LabelWrapper _levelbp2 = null;
public anywheresoftware.b4a.objects.LabelWrapper _levelb = null;
public anywheresoftware.b4a.objects.SpinnerWrapper _favelist = null;
public anywheresoftware.b4a.objects.SeekBarWrapper _settingc = null;
public anywheresoftware.b4a.objects.SeekBarWrapper _settingd = null;
public anywheresoftware.b4a.objects.LabelWrapper _clabel = null;
public anywheresoftware.b4a.objects.LabelWrapper _dlabel = null;
public anywheresoftware.b4a.agraham.dialogs.InputDialog.CustomDialog _messagebox = null;
public anywheresoftware.b4a.objects.EditTextWrapper _messagetext = null;
public anywheresoftware.b4a.objects.ButtonWrapper _button1 = null;
public anywheresoftware.b4a.objects.ButtonWrapper _button2 = null;
public anywheresoftware.b4a.objects.ButtonWrapper _button3 = null;
public anywheresoftware.b4a.objects.ButtonWrapper _button4 = null;
public anywheresoftware.b4a.objects.ButtonWrapper _button5 = null;
public anywheresoftware.b4a.objects.ButtonWrapper _button6 = null;
public anywheresoftware.b4a.objects.SpinnerWrapper _launchmode = null;
public anywheresoftware.b4a.objects.LabelWrapper _counter = null;
public anywheresoftware.b4a.objects.ButtonWrapper _boost = null;
public anywheresoftware.b4a.objects.ButtonWrapper _halt = null;
public anywheresoftware.b4a.objects.ButtonWrapper _lastprog = null;
public anywheresoftware.b4a.objects.ButtonWrapper _nextprog = null;
public anywheresoftware.b4a.objects.LabelWrapper _levelap3 = null;
public anywheresoftware.b4a.objects.LabelWrapper _levelbp3 = null;
public anywheresoftware.b4a.objects.LabelWrapper _powerinfo = null;
public anywheresoftware.b4a.objects.LabelWrapper _proginfo = null;
public anywheresoftware.b4a.objects.LabelWrapper _swmode = null;
public anywheresoftware.b4a.objects.LabelWrapper _statusinfo = null;
public anywheresoftware.b4a.agraham.dialogs.InputDialog.NumberDialog _boostchooser = null;
public anywheresoftware.b4a.objects.ImageViewWrapper _grapha = null;
public anywheresoftware.b4a.objects.ImageViewWrapper _graphb = null;
public anywheresoftware.b4a.objects.drawable.GradientDrawable _grada = null;
public anywheresoftware.b4a.objects.drawable.GradientDrawable _gradb = null;
public anywheresoftware.b4a.objects.ImageViewWrapper _progimage = null;
public anywheresoftware.b4a.objects.LabelWrapper _maxa = null;
public anywheresoftware.b4a.objects.LabelWrapper _maxb = null;
public anywheresoftware.b4a.objects.ButtonWrapper _calibrate = null;
public anywheresoftware.b4a.objects.LabelWrapper _results = null;
public anywheresoftware.b4a.objects.SpinnerWrapper _motionaction = null;
public anywheresoftware.b4a.objects.CompoundButtonWrapper.RadioButtonWrapper _motionr2 = null;
public anywheresoftware.b4a.objects.CompoundButtonWrapper.RadioButtonWrapper _motionr5 = null;
public anywheresoftware.b4a.objects.CompoundButtonWrapper.ToggleButtonWrapper _motionrun = null;
public anywheresoftware.b4a.objects.TabHostWrapper _stimtabs = null;
public anywheresoftware.b4a.objects.ImageViewWrapper _settingsicon = null;
public uk.co.martinpearman.b4a.tabhostextras.TabHostExtras _tabmanager = null;
public de.amberhome.actionbarhelper.PopupMenuWrapper _setmenu = null;
public anywheresoftware.b4a.samples.httputils2.httputils2service _httputils2service = null;
public org.galvora.estimandroid2.estimsettings _estimsettings = null;
public org.galvora.estimandroid2.estim _estim = null;
public org.galvora.estimandroid2.brokerchat _brokerchat = null;
public org.galvora.estimandroid2.statemanager _statemanager = null;
public org.galvora.estimandroid2.listener _listener = null;
public org.galvora.estimandroid2.ctoast _myt = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mostCurrent = this;
        // Only the first creation in a process builds processBA and loads the event subs. Any
        // later creation instead finishes a paused previous instance that is still alive.
        if (processBA == null) {
            processBA = new BA(this.getApplicationContext(), null, null, "org.galvora.estimandroid2", "org.galvora.estimandroid2.main");
            processBA.loadHtSubs(this.getClass());
            BALayout.setDeviceScale(getApplicationContext().getResources().getDisplayMetrics().density);
        } else if (previousOne != null) {
            Activity p = previousOne.get();
            if (p != null && p != this) {
                BA.LogInfo("Killing previous instance (main).");
                p.finish();
            }
        }
        // Stays paused until afterFirstLayout has raised activity_create and activity_resume.
        processBA.setActivityPaused(true);
        processBA.runHook("oncreate", this, null);
        // no title bar, full screen
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Drops the old activity BA reference so that nothing targets a dead instance before
        // afterFirstLayout installs the new one.
        processBA.sharedProcessBA.activityBA = null;
        layout = new BALayout(this);
        setContentView(layout);
        afterFirstLayout = false;
        WaitForLayout wl = new WaitForLayout();
        // When the starter helper returns true, the layout wait is started here after 5 ms.
        // Otherwise it is left to the helper, which was given wl.
        if (ServiceHelper.StarterHelper.startFromActivity(this, processBA, wl, true))
            BA.handler.postDelayed(wl, 5);
    }

/**
 * Polls every 5 ms until the root layout has a nonzero width, then runs afterFirstLayout on the
 * current instance exactly once.
 */
static class WaitForLayout implements Runnable {
	public void run() {
		if (afterFirstLayout)
			return;
		if (mostCurrent == null)
			return;
		
		// A width of 0 means the layout has not been measured yet, so the check is posted again
		// instead of loading views into a zero-sized parent.
		if (mostCurrent.layout.getWidth() == 0) {
			BA.handler.postDelayed(this, 5);
			return;
		}
		// Copies the measured size into the layout params before any views are loaded into the
		// layout.
		mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
		mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
		afterFirstLayout = true;
		mostCurrent.afterFirstLayout();
	}
}
/**
 * Creates the activity-level BA, runs the globals subs, and then raises activity_create followed
 * by activity_resume.
 */
private void afterFirstLayout() {
    // While the wait was running, a newer instance may have replaced this one. In that case
    // nothing is created for the stale one.
    if (this != mostCurrent)
		return;
    activityBA = new BA(this, layout, processBA, "org.galvora.estimandroid2", "org.galvora.estimandroid2.main");
    
    // Stored as a weak reference so the process-wide BA never keeps a destroyed activity alive.
    processBA.sharedProcessBA.activityBA = new java.lang.ref.WeakReference<BA>(activityBA);
    // Resets the view id counter before the layout is loaded.
    ViewWrapper.lastId = 0;
    _activity = new ActivityWrapper(activityBA, "activity");
    Msgbox.isDismissing = false;
    if (BA.isShellModeRuntimeCheck(processBA)) {
		if (isFirst)
			processBA.raiseEvent2(null, true, "SHELL", false);
		processBA.raiseEvent2(null, true, "CREATE", true, "org.galvora.estimandroid2.main", processBA, activityBA, _activity, anywheresoftware.b4a.keywords.Common.Density, mostCurrent);
		_activity.reinitializeForShell(activityBA, "activity");
    }
    // Process globals run once per process because of the processGlobalsRun flag. Activity globals
    // run for every new instance.
    initializeProcessGlobals();		
    initializeGlobals();
    
    BA.LogInfo("** Activity (main) Create, isFirst = " + isFirst + " **");
    processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		// activity_create may have caused another instance to become current. In that case this
		// instance neither unpauses nor raises resume.
		if (this != mostCurrent)
			return;
    processBA.setActivityPaused(false);
    BA.LogInfo("** Activity (main) Resume **");
    processBA.raiseEvent(null, "activity_resume");
    // invalidateOptionsMenu exists only from API 11, so it is called reflectively. This rebuilds
    // the menu from the items added during create.
    if (Build.VERSION.SDK_INT >= 11) {
		try {
			android.app.Activity.class.getMethod("invalidateOptionsMenu").invoke(this,(Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
	@Override
	public void addMenuItem(B4AMenuItem item) {
		if (menuItems == null)
			menuItems = new java.util.ArrayList<B4AMenuItem>();
		menuItems.add(item);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        try {
            // The action bar home button is enabled only when a handler for its click exists.
            if (processBA.subExists("activity_actionbarhomeclick")) {
                Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class).invoke(
                    getClass().getMethod("getActionBar").invoke(this), true);
            }
        } catch (Exception e) {
			e.printStackTrace();
		}
			// When a hook returns true, it has built the menu itself, and the collected items are
			// skipped.
			if (processBA.runHook("oncreateoptionsmenu", this, new Object[] {menu}))
				return true;
		if (menuItems == null)
			return false;
		for (B4AMenuItem bmi : menuItems) {
			MenuItem mi = menu.add(bmi.title);
			if (bmi.drawable != null)
				mi.setIcon(bmi.drawable);
            if (Build.VERSION.SDK_INT >= 11) {
				try {
                    if (bmi.addToBar) {
				        // The value 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM. It is applied
				        // reflectively because the method only exists from API 11.
				        MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, 1);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
			// The event name is lowercased with the runtime's locale, and a click raises
			// "<name>_click".
			mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
		}
		return true;
	}	
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
	 // android.R.id.home is the action bar home button. Every other item goes to the default
	 // handling.
	 if (item.getItemId() == android.R.id.home) {
		processBA.raiseEvent(null, "activity_actionbarhomeclick");
		return true;
	} else
        return super.onOptionsItemSelected(item); 
}
@Override
 public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
	processBA.runHook("onprepareoptionsmenu", this, new Object[] {menu});
    return true; 
 } 
 @Override
 protected void onStart() {
    super.onStart();
	processBA.runHook("onstart", this, null);
}
 @Override
 protected void onStop() {
    super.onStop();
	processBA.runHook("onstop", this, null);
}
 @Override
 public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       // The event is raised only if a handler exists, which avoids a lookup miss on every focus
       // change.
       if (processBA.subExists("activity_windowfocuschanged"))
    	   processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
}
	private class B4AMenuItemsClickListener implements MenuItem.OnMenuItemClickListener {
		private final String eventName;
		public B4AMenuItemsClickListener(String eventName) {
			this.eventName = eventName;
		}
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			processBA.raiseEventFromUI(item.getTitle(), eventName + "_click");
			return true;
		}
	}
    public static Class<?> getObject() {
		return main.class;
	}
	/**
	 * Null means the lookup has not happened yet. The first key event caches whether the handler
	 * exists.
	 */
	private Boolean onKeySubExist = null;
	private Boolean onKeyUpSubExist = null;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (processBA.runHook("onkeydown", this, new Object[] {keyCode, event}))
			return true;
		if (onKeySubExist == null)
			onKeySubExist = processBA.subExists("activity_keypress");
		if (onKeySubExist) {
			// On API 18 and later, Back is consumed at once, and the keypress event runs later
			// from the handler queue rather than inside the key dispatch.
			if (keyCode == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT >= 18) {
				HandleKeyDelayed hk = new HandleKeyDelayed();
				hk.kc = keyCode;
				BA.handler.post(hk);
				return true;
			}
			else {
				if (new HandleKeyDelayed().runDirectly(keyCode))
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	private class HandleKeyDelayed implements Runnable {
		int kc;
		@Override
		public void run() {
			runDirectly(kc);
		}
		/**
		 * A null or true result from activity_keypress consumes the key. A false result for Back
		 * finishes the activity. For example, _activity_keypress returns true for Back, so this
		 * code never finishes the activity, and _backhandler decides instead.
		 */
		public boolean runDirectly(int keyCode) {
			Boolean res = (Boolean)processBA.raiseEvent2(_activity, false, "activity_keypress", false, keyCode);
			if (res == null || res == true)
				return true;
			else if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}
			return false;
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (processBA.runHook("onkeyup", this, new Object[] {keyCode, event}))
			return true;
		if (onKeyUpSubExist == null)
			onKeyUpSubExist = processBA.subExists("activity_keyup");
		if (onKeyUpSubExist) {
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
            // Same rule as keypress: a null or true result from activity_keyup consumes the event.
            if (res == null || res == true)
                return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The activity keeps the newest intent, so GetStartingIntent in _activity_resume sees a
		// link that arrived while the activity was already open.
		this.setIntent(intent);
        processBA.runHook("onnewintent", this, new Object[] {intent});
	}
    @Override 
	public void onPause() {
		super.onPause();
		// If onPause comes before afterFirstLayout ran, no pause event is raised because the
		// activity was never created on the script side.
		if (_activity == null)
			return;
		if (this != mostCurrent)
			return;
		// Open message boxes are dismissed before pausing.
		Msgbox.dismiss(true);
        BA.LogInfo("** Activity (main) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        if (mostCurrent != null)
            processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());		
        processBA.setActivityPaused(true);
        mostCurrent = null;
        // The reference is kept only when the activity is not finishing, so a later onCreate can
        // close this instance.
        if (!activityBA.activity.isFinishing())
			previousOne = new WeakReference<Activity>(this);
        Msgbox.isDismissing = false;
        processBA.runHook("onpause", this, null);
	}
	@Override
	public void onDestroy() {
        super.onDestroy();
		previousOne = null;
		processBA.runHook("ondestroy", this, null);
    }
@Override
	public void onResume() {
		super.onResume();
		mostCurrent = this;
        Msgbox.isDismissing = false;
        // The post is skipped on the first resume because afterFirstLayout raises that resume
        // itself.
        if (activityBA != null) { //will be null during activity create (which waits for AfterLayout).
        	ResumeMessage rm = new ResumeMessage(mostCurrent);
        	BA.handler.post(rm);
        }
        processBA.runHook("onresume", this, null);
	}
    /**
     * Posted rather than run inline, so activity_resume runs after onResume returns. It is dropped
     * if the activity paused or another instance became current in between.
     */
    private static class ResumeMessage implements Runnable {
    	private final WeakReference<Activity> activity;
    	public ResumeMessage(Activity activity) {
    		this.activity = new WeakReference<Activity>(activity);
    	}
		@Override
		public void run() {
			if (mostCurrent == null || mostCurrent != activity.get())
				return;
			processBA.setActivityPaused(false);
            BA.LogInfo("** Activity (main) Resume **");
		    processBA.raiseEvent(mostCurrent._activity, "activity_resume", (Object[])null);
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	      Intent data) {
		// Results are forwarded to the runtime first, and then the hook sees the codes only; the
		// data intent is not passed to it.
		processBA.onActivityResult(requestCode, resultCode, data);
        processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
	}
	private static void initializeGlobals() {
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
	}
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        // Each permission raises its own event. A grant result of 0 is
        // PackageManager.PERMISSION_GRANTED, and it is passed as the boolean.
        for (int i = 0;i < permissions.length;i++) {
            Object[] o = new Object[] {permissions[i], grantResults[i] == 0};
            processBA.raiseEventFromDifferentThread(null,null, 0, "activity_permissionresult", true, o);
        }
            
    }
	/**
	 * True when main, estimsettings or brokerchat has a current instance.
	 */
	public static boolean isAnyActivityVisible() {
		boolean vis = false;
vis = vis | (main.mostCurrent != null);
vis = vis | (estimsettings.mostCurrent != null);
vis = vis | (brokerchat.mostCurrent != null);
return vis;}

/**
 * Runs every module's _process_globals once, in a fixed order. Checked exceptions are rethrown
 * unchecked, which aborts creation.
 */
public static void initializeProcessGlobals() {
    if (!processGlobalsRun) {
        processGlobalsRun = true;
        try {
            httputils2service._process_globals();
            main._process_globals();
            estimsettings._process_globals();
            estim._process_globals();
            brokerchat._process_globals();
            statemanager._process_globals();
            listener._process_globals();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/**
 * Loads the tabbed layout and adds five tabs in order. The "move" page is added fourth, so it has
 * index 3, which _stimtabs_tabchanged relies on.
 */
public static String  _activity_create(boolean _firsttime) throws Exception{
mostCurrent._activity.LoadLayout("stimtabs",mostCurrent.activityBA);
mostCurrent._stimtabs.AddTab(mostCurrent.activityBA,"main","estim");
mostCurrent._stimtabs.AddTab(mostCurrent.activityBA,"fave","estim2");
mostCurrent._stimtabs.AddTab(mostCurrent.activityBA,"quick","estim3");
mostCurrent._stimtabs.AddTab(mostCurrent.activityBA,"move","estim5");
mostCurrent._stimtabs.AddTab(mostCurrent.activityBA,"pwr","estim4");
TabHostExtras.setTabTextSize(mostCurrent._stimtabs.getObject(),12.0F);
// "Always ask" sits at index 0. Because of that, selected index minus 1 in _launchfavourite lines
// up with the InputList choices that follow it.
mostCurrent._launchmode.AddAll(Common.ArrayToList(new String[]{"Always ask","Go to","3.5s Jolt","5s Jolt","30s Rise","60s Rise","3 min Rise","5 min Rise","10 min Rise"}));
mostCurrent._powermode.AddAll(Common.ArrayToList(new String[]{"Lo","Hi","Dyn"}));
// The bar graph height limit and the bottom baseline are taken from the loaded layout. The
// baseline is 10 dip above the all-stop button, and _updatedisplay scales the bars against these
// values.
_graphsize = mostCurrent._grapha.getHeight();
_graphbase = mostCurrent._allstop.getTop()-Common.DipToCurrent(10);
// The dialog contents and the popup menu are built only once per process. The popup ids 1 to 6 are
// matched in _setmenu_itemclicked.
if (_firsttime) { 
_favourites.Initialize();
PanelWrapper _mp = new PanelWrapper();
_mp.Initialize(mostCurrent.activityBA,"");
// The panel sits in the custom dialog at y=30 and is 250 by 150 dip. The edit text inside it is
// placed 50 dip down and fills most of the remaining width.
mostCurrent._messagebox.AddView(_mp.getObject(),0,30,Common.DipToCurrent(250),Common.DipToCurrent(150));
mostCurrent._messagetext.Initialize(mostCurrent.activityBA,"");
mostCurrent._messagetext.setHint("Enter a message to display to the remote user");
mostCurrent._messagetext.setSingleLine(false);
_mp.AddView(mostCurrent._messagetext.getObject(),Common.DipToCurrent(5),Common.DipToCurrent(50),Common.DipToCurrent(240),Common.DipToCurrent(100));
Common.LogImpl("0131166","Setting up menu",0);
mostCurrent._setmenu.Initialize(mostCurrent.activityBA,"setmenu",mostCurrent._settingsicon.getObject());
mostCurrent._setmenu.AddMenuItem(1,BA.ObjectToCharSequence("Settings"),(Drawable)(Common.Null));
mostCurrent._setmenu.AddMenuItem(2,BA.ObjectToCharSequence("Device status"),(Drawable)(Common.Null));
mostCurrent._setmenu.AddMenuItem(3,BA.ObjectToCharSequence("Send message"),(Drawable)(Common.Null));
mostCurrent._setmenu.AddMenuItem(4,BA.ObjectToCharSequence("Save to server"),(Drawable)(Common.Null));
mostCurrent._setmenu.AddMenuItem(5,BA.ObjectToCharSequence("Start countdown"),(Drawable)(Common.Null));
mostCurrent._setmenu.AddMenuItem(6,BA.ObjectToCharSequence("Check for updates"),(Drawable)(Common.Null));
Common.LogImpl("0131194","Menu set up done",0);
 }
// The six favourites are reloaded from settings on every create, under the keys "fave0" to
// "fave5". A missing key becomes "". The loop only ever sets _favsstored to true.
for (int _i = 0; _i <= 5; _i++) {
_localfavs[_i] = statemanager._getsetting2(mostCurrent.activityBA,"fave"+BA.NumberToString(_i),"");
if ((_localfavs[_i]).equals("") == false) { 
_favsstored = true;}
}
// Labels come from _labelfav. Each button's tag must hold its slot number 0–5 for the click
// handlers to work.
mostCurrent._button1.setText(BA.ObjectToCharSequence(_labelfav(0)));
mostCurrent._button2.setText(BA.ObjectToCharSequence(_labelfav(1)));
mostCurrent._button3.setText(BA.ObjectToCharSequence(_labelfav(2)));
mostCurrent._button4.setText(BA.ObjectToCharSequence(_labelfav(3)));
mostCurrent._button5.setText(BA.ObjectToCharSequence(_labelfav(4)));
mostCurrent._button6.setText(BA.ObjectToCharSequence(_labelfav(5)));
_enableprevnext();
return "";
}
/**
 * Back is passed to _backhandler through a delayed call and reported as handled, so the framework
 * never closes the activity on its own.
 */
public static boolean  _activity_keypress(int _keycode) throws Exception{
if (_keycode==KeyEvent.KEYCODE_BACK) { 
Common.CallSubDelayed(processBA,getObject(),"backhandler");
return true;
 }
return false;
}
/**
 * The favourites are written back on every pause. The estim service is stopped only when the user
 * closed the activity, and the accelerometer is always released.
 */
public static String  _activity_pause(boolean _userclosed) throws Exception{
for (int _i = 0; _i <= 5; _i++) {
statemanager._setsetting(mostCurrent.activityBA,"fave"+BA.NumberToString(_i),_localfavs[_i]);
}
if (_userclosed) { 
Common.StopService(processBA,estim.getObject());
 }
statemanager._savesettings(mostCurrent.activityBA);
_axel.StopListening(processBA);
return "";
}
public static String  _activity_resume() throws Exception{
IntentWrapper _i = null;
// The toggle is disabled around setChecked, so _connecttoggle_checkedchange ignores the change and
// does not restart the service.
if (estim._connected) { 
mostCurrent._connecttoggle.setEnabled(false);
mostCurrent._connecttoggle.setChecked(true);
mostCurrent._connecttoggle.setEnabled(true);
_updatedisplay();
 }
_i = new IntentWrapper();
_i = mostCurrent._activity.GetStartingIntent();
// A matching link starts an auto-connect. If a session is already open, unchecking the enabled
// toggle stops the estim service first.
if ((_i.GetData()!= null && _i.GetData().startsWith("https://connect.broker.example/"))) { 
if (estim._connected) { 
mostCurrent._connecttoggle.setChecked(false);
 }
// the rest of the link after the 31-character prefix names the user to connect to
_launchtarget = _i.GetData().substring(31);
// Missing broker credentials are requested with modal input dialogs, and each value is stored only
// when OK is pressed.
if ((statemanager._getsetting2(mostCurrent.activityBA,"brokerid","")).equals("")) { 
InputDialog _id = new InputDialog();
_id.setHint("StimBroker id");
_id.setInputType(InputType.TYPE_CLASS_TEXT);
_id.Show("Your id is used to make the connection to the other user via StimBroker. It will not be passed to anyone else. Register at broker.example","Enter your StimBroker id","OK","Cancel","",mostCurrent.activityBA,(Bitmap)(Common.Null));
if (_id.getResponse()==DialogInterface.BUTTON_POSITIVE) { 
statemanager._setsetting(mostCurrent.activityBA,"brokerid",_id.getInput());
 }
 }
if ((statemanager._getsetting2(mostCurrent.activityBA,"brokerpin","")).equals("")) { 
InputDialog _id = new InputDialog();
_id.setHint("StimBroker PIN");
_id.setInputType(InputType.TYPE_CLASS_NUMBER);
_id.Show("Your PIN is used to help protect your connection","Enter your StimBroker PIN","OK","Cancel","",mostCurrent.activityBA,(Bitmap)(Common.Null));
if (_id.getResponse()==DialogInterface.BUTTON_POSITIVE) { 
statemanager._setsetting(mostCurrent.activityBA,"brokerpin",_id.getInput());
 }
 }
// The auto-connect goes ahead only when both id and PIN are now set. It switches the connection
// type to BROKER and saves it. Checking the enabled toggle then starts the estim service.
if ((statemanager._getsetting2(mostCurrent.activityBA,"brokerid","")).equals("") == false && (statemanager._getsetting2(mostCurrent.activityBA,"brokerpin","")).equals("") == false) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("Attempting to auto-connect to "+_launchtarget),false);
statemanager._setsetting(mostCurrent.activityBA,"connectionType","BROKER");
statemanager._savesettings(mostCurrent.activityBA);
mostCurrent._connecttoggle.setChecked(true);
 }else {
Common.ToastMessageShow(BA.ObjectToCharSequence("Auto-connect has been aborted"),true);
 }
 }else {
// Without a link, any earlier target is cleared so that a later connect does not reuse it.
_launchtarget = "";
 }
return "";
}
/**
 * Remote modes get a stop-sequence request, and others get the K command. Motion control is also
 * switched off, with the toggle disabled so its handler stays quiet.
 */
public static String  _allstop_click() throws Exception{
if (estim._ecsmode) { 
_sendstimcommand(";stopseq");
 }else {
_sendstimcommand("K");
 }
mostCurrent._motionrun.setEnabled(false);
mostCurrent._motionrun.setChecked(false);
mostCurrent._motionrun.setEnabled(true);
_axel.StopListening(processBA);
_motionenabled = false;
return "";
}
public static String  _allstop_longclick() throws Exception{
// remote Estim Control / e4a connections ramp down on the far side
if (!statemanager._getsetting(mostCurrent.activityBA,"connectionType").equals("USB") && (estim._ecsmode || estim._e4amode)) { 
estim._percentcomplete = 0;
// The GOTO fields are A, B, C, D, seconds, program and power. For example, levelc 40, leveld 60,
// program 3 and power 'H' give ";GOTO=0,0,40,60,30,3,H".
_sendstimcommand(";GOTO=0,0,"+BA.NumberToString(estim._levelc)+","+BA.NumberToString(estim._leveld)+",30,"+BA.NumberToString(estim._program)+","+BA.ObjectToString(estim._powermode));
Common.ToastMessageShow(BA.ObjectToCharSequence("Adjusting to zero"),false);
return "";
 }
// Locally, estim ramps A and B to 0 over 30 seconds while keeping C, D, program and power as they
// are.
estim._targetsettings _target = new estim._targetsettings();
_target.duration = 30;
_target.finalA = 0;
_target.finalB = 0;
_target.finalC = estim._levelc;
_target.finalD = estim._leveld;
_target.powerSetting = estim._powermode;
_target.mode = estim._program;
Common.CallSubDelayed2(processBA,estim.getObject(),"adjustTo",_target);
Common.ToastMessageShow(BA.ObjectToCharSequence("Adjusting to zero"),false);
return "";
}
/**
 * In remote modes the keyword is sent. Otherwise the level is lowered only if it is above 0.
 * Modern firmware takes the relative "A-", while older firmware needs an absolute value, so levela
 * 12 sends "A11".
 */
public static String  _aminus_click() throws Exception{
if ((estim._ecsmode || estim._e4amode)) { 
_sendstimcommand(";aminus");
 }else {
if (estim._levela>0) { 
if (estim._modernfirmware) { 
_sendstimcommand("A-");
 }else {
_sendstimcommand("A"+BA.NumberToString(estim._levela-1));
 }
 }
 }
return "";
}
/**
 * Steps down by 5 and clamps at 0: levela 20 sends "A15" and levela 3 sends "A0". The absolute
 * form is used in every mode.
 */
public static String  _aminus_longclick() throws Exception{
if (estim._levela>5) { 
_sendstimcommand("A"+BA.NumberToString(estim._levela-5));
 }else {
_sendstimcommand("A0");
 }
return "";
}
/**
 * Mirrors _aminus_click with a cap of 100: levela 99 sends "A100" on old firmware, and at 100
 * nothing is sent.
 */
public static String  _aplus_click() throws Exception{
if ((estim._ecsmode || estim._e4amode)) { 
_sendstimcommand(";aplus");
 }else {
if (estim._levela<100) { 
if (estim._modernfirmware) { 
_sendstimcommand("A+");
 }else {
_sendstimcommand("A"+BA.NumberToString(estim._levela+1));
 }
 }
 }
return "";
}
/**
 * Steps up by 5 and clamps at 100: levela 90 sends "A95" and levela 97 sends "A100".
 */
public static String  _aplus_longclick() throws Exception{
if (estim._levela<95) { 
_sendstimcommand("A"+BA.NumberToString(estim._levela+5));
 }else {
_sendstimcommand("A100");
 }
return "";
}
/**
 * The first press only shows a toast. The second stops both services and finishes the activity.
 * The count is not reset by time, so any later second press exits.
 */
public static String  _backhandler() throws Exception{
_closecounter = _closecounter+1;
if (_closecounter==2) { 
_closecounter = 0;
Common.StopService(processBA,listener.getObject());
Common.StopService(processBA,estim.getObject());
mostCurrent._activity.Finish();
 }else {
Common.ToastMessageShow(BA.ObjectToCharSequence("Press back again to exit and shut down app"),false);
 }
return "";
}
/**
 * Same rules as _aminus_click for channel B.
 */
public static String  _bminus_click() throws Exception{
if ((estim._ecsmode || estim._e4amode)) { 
_sendstimcommand(";bminus");
 }else {
if (estim._levelb>0) { 
if (estim._modernfirmware) { 
_sendstimcommand("B-");
 }else {
_sendstimcommand("B"+BA.NumberToString(estim._levelb-1));
 }
 }
 }
return "";
}
/**
 * Same 5-step clamp as _aminus_longclick: levelb 4 sends "B0".
 */
public static String  _bminus_longclick() throws Exception{
if (estim._levelb>5) { 
_sendstimcommand("B"+BA.NumberToString(estim._levelb-5));
 }else {
_sendstimcommand("B0");
 }
return "";
}
/**
 * Ramps A and B up by the boost offsets over _boosttime seconds, without a reset. For example,
 * levela 20, _boosta 5 and _boosttime 30 give finalA 25 after 30 s. The sum is not clamped here.
 */
public static String  _boost_click() throws Exception{
estim._targetsettings _target = new estim._targetsettings();
_target.powerSetting = estim._powermode;
_target.mode = estim._program;
_target.finalA = estim._levela+_boosta;
_target.finalB = estim._levelb+_boostb;
_target.finalC = estim._levelc;
_target.finalD = estim._leveld;
_target.duration = _boosttime;
_target.reset = false;
Common.CallSubDelayed2(processBA,estim.getObject(),"adjustTo",_target);
return "";
}
/**
 * Three modal number dialogs follow one another. Two digits limit the values to 0–99. The sign is
 * hidden for the time but shown for the level offsets, so those may be negative. Each value is
 * kept only on OK.
 */
public static String  _boost_longclick() throws Exception{
int _result = 0;
mostCurrent._boostchooser.setDigits(2);
mostCurrent._boostchooser.setShowSign(false);
mostCurrent._boostchooser.setNumber(_boosttime);
_result = mostCurrent._boostchooser.Show("Boost time (seconds)","OK","","",mostCurrent.activityBA,(Bitmap)(Common.Null));
if (_result==DialogInterface.BUTTON_POSITIVE) { 
_boosttime = mostCurrent._boostchooser.getNumber();
 }
mostCurrent._boostchooser.setShowSign(true);
mostCurrent._boostchooser.setNumber(_boosta);
_result = mostCurrent._boostchooser.Show("Boost A level","OK","","",mostCurrent.activityBA,(Bitmap)(Common.Null));
if (_result==DialogInterface.BUTTON_POSITIVE) { 
_boosta = mostCurrent._boostchooser.getNumber();
 }
mostCurrent._boostchooser.setNumber(_boostb);
_result = mostCurrent._boostchooser.Show("Boost B level","OK","","",mostCurrent.activityBA,(Bitmap)(Common.Null));
if (_result==DialogInterface.BUTTON_POSITIVE) { 
_boostb = mostCurrent._boostchooser.getNumber();
 }
return "";
}
public static String  _bplus_click() throws Exception{
if ((estim._ecsmode || estim._e4amode)) { 
_sendstimcommand(";bplus");
 }else {
if (estim._levelb<100) { 
if (estim._modernfirmware) { 
_sendstimcommand("B+");
 }else {
_sendstimcommand("B"+BA.NumberToString(estim._levelb+1));
 }
 }
 }
return "";
}
public static String  _bplus_longclick() throws Exception{
if (estim._levelb<95) { 
_sendstimcommand("B"+BA.NumberToString(estim._levelb+5));
 }else {
_sendstimcommand("B100");
 }
return "";
}
/**
 * The toggle goes offline only when the broker was the active connection type. The message is
 * shown in every case.
 */
public static String  _brokerfailed(String _reason) throws Exception{
if ((statemanager._getsetting(mostCurrent.activityBA,"connectionType")).equals("BROKER")) { 
_offlinemode();
 }
Common.MsgboxAsync(BA.ObjectToCharSequence("It was not possible to sign you in to the StimBroker service. The reason the broker gave was: "+_reason),BA.ObjectToCharSequence("Broker connection closed"),processBA);
return "";
}
/**
 * Runs the accept/reject dialog as a resumable sub, so this call returns before the user answers.
 */
public static void  _brokerinbound(String _user,String _profile) throws Exception{
ResumableSub_brokerInbound rs = new ResumableSub_brokerInbound(null,_user,_profile);
rs.resume(processBA, null);
}
// target of Wait For msgbox_result
public static void  _msgbox_result(int _result) throws Exception{
}
/**
 * Same as _brokerfailed, but it reports the loss of an open broker session.
 */
public static String  _brokerlost() throws Exception{
if ((statemanager._getsetting(mostCurrent.activityBA,"connectionType")).equals("BROKER")) { 
_offlinemode();
 }
Common.MsgboxAsync(BA.ObjectToCharSequence("The connection via StimBroker has been terminated. The other user may have signed out or lost their connection."),BA.ObjectToCharSequence("Broker connection closed"),processBA);
return "";
}
/**
 * With no users online, the list is never shown and the toggle goes offline. InputList returns the
 * chosen index, or a negative value on cancel, which also goes offline.
 */
public static String  _brokerusers() throws Exception{
int _chosen = 0;
if (estim._brokerusers.getSize()==0) { 
Common.MsgboxAsync(BA.ObjectToCharSequence("There are no users online"),BA.ObjectToCharSequence("Estim Broker"),processBA);
_offlinemode();
 }else {
_chosen = Common.InputList(estim._brokerusers,BA.ObjectToCharSequence("Estim Broker users"),-1,mostCurrent.activityBA);
if (_chosen>=0) { 
// Choosing the name stored as brokernick is refused, so no connect request is sent to self.
if ((estim._brokerusers.Get(_chosen)).equals(statemanager._getsetting(mostCurrent.activityBA,"brokernick"))) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("You can't connect to yourself"),true);
 }else {
Common.ProgressDialogShow(mostCurrent.activityBA,BA.ObjectToCharSequence("Trying to connect to "+BA.ObjectToString(estim._brokerusers.Get(_chosen))));
// The request is terminated by a carriage return. The chosen user is added to brokerfriends as
// "ask" only if they are not there already, so an existing entry is never overwritten.
estim._brokerstream._write(";connect="+BA.ObjectToString(estim._brokerusers.Get(_chosen))+BA.ObjectToString(Common.Chr(13)));
if (!estim._brokerfriends.ContainsKey(estim._brokerusers.Get(_chosen))) { 
estim._brokerfriends.Put(estim._brokerusers.Get(_chosen),"ask");
 }
 }
 }else {
_offlinemode();
 }
 }
return "";
}
/**
 * Starts a 10-second calibration at one tick per second. Motion control is disabled and the sensor
 * listens, so _sensor_accelerometerchanged widens the bounds until the last tick.
 */
public static String  _calibrate_click() throws Exception{
_calcount = 10;
_caltimer.setEnabled(true);
_calibrated = false;
mostCurrent._motionrun.setEnabled(false);
mostCurrent._motionrun.setChecked(false);
_motionenabled = false;
_axel.StartListening(processBA,"sensor");
return "";
}
/**
 * Counts 10 down to 0. The tenth tick stops the timer, marks the bounds as calibrated, enables the
 * motion toggle again, and releases the sensor.
 */
public static String  _calibrator_tick() throws Exception{
_calcount = _calcount-1;
if (_calcount==0) { 
_caltimer.setEnabled(false);
mostCurrent._results.setText(BA.ObjectToCharSequence("Calibrated"));
_calibrated = true;
mostCurrent._motionrun.setEnabled(true);
_axel.StopListening(processBA);
 }else {
mostCurrent._results.setText(BA.ObjectToCharSequence("Calibrating..."+BA.NumberToString(_calcount)));
 }
return "";
}
/**
 * Acts only while the toggle is enabled. Code that changes the toggle disables it first, so only
 * user taps start or stop the service.
 */
public static String  _connecttoggle_checkedchange(boolean _checked) throws Exception{
if (mostCurrent._connecttoggle.getEnabled()) { 
if (_checked) { 
Common.StartService(processBA,estim.getObject());
 }else {
Common.StopService(processBA,estim.getObject());
 }
 }
return "";
}
/**
 * Clears every copy of the remote favourites and asks the far side for them again. Each reply is
 * added by _processextcommand.
 */
public static String  _ecsinit() throws Exception{
mostCurrent._favelist.setVisible(true);
mostCurrent._favelist.setEnabled(true);
mostCurrent._favelist.Clear();
_favourites.Clear();
estim._ecsfavourites.Clear();
_sendstimcommand(";getfavs");
return "";
}
/**
 * Only ever enables the buttons; nothing here disables them.
 */
public static String  _enableprevnext() throws Exception{
if (_favsstored) { 
mostCurrent._lastprog.setEnabled(true);
mostCurrent._nextprog.setEnabled(true);
 }
return "";
}
/**
 * Checks this class's _connected flag, not estim._connected.
 */
public static String  _estimconnect() throws Exception{
if (!_connected) { 
Common.StartService(processBA,estim.getObject());
 }
return "";
}
/**
 * The button's tag is its slot index 0–5. Tapping an empty slot does nothing.
 */
public static String  _favebutton_click() throws Exception{
ButtonWrapper _b = new ButtonWrapper();
_b.setObject((Button)(Common.Sender(mostCurrent.activityBA)));
if ((_localfavs[(int) (BA.ObjectToNumber(_b.getTag()))]).equals("") == false) { 
_launchfavourite((int) (BA.ObjectToNumber(_b.getTag())),false);
 }
return "";
}
/**
 * When both levels are 0, there is nothing to store, so the hold offers to clear the slot.
 * Otherwise it offers to store the current setting. Both dialogs are modal and return the button
 * pressed.
 */
public static String  _favebutton_longclick() throws Exception{
ButtonWrapper _b = new ButtonWrapper();
int _result = 0;
_b.setObject((Button)(Common.Sender(mostCurrent.activityBA)));
if (estim._levela==0 && estim._levelb==0) { 
_result = _queryclear((int) (BA.ObjectToNumber(_b.getTag())));
if (_result==DialogInterface.BUTTON_POSITIVE) { 
_b.setText(BA.ObjectToCharSequence("Hold to store"));
_localfavs[(int) (BA.ObjectToNumber(_b.getTag()))] = "";
 }
 }else {
_result = _querystore((int) (BA.ObjectToNumber(_b.getTag())));
if (_result==DialogInterface.BUTTON_POSITIVE) { 
_b.setText(BA.ObjectToCharSequence(_storecurrentsetting((int) (BA.ObjectToNumber(_b.getTag())))));
 }
 }
return "";
}
public static void  _favelist_itemclick(int _position,Object _value) throws Exception{
ResumableSub_faveList_ItemClick rs = new ResumableSub_faveList_ItemClick(null,_position,_value);
rs.resume(processBA, null);
}
/**
 * States: 0 shows the confirmation and parks until msgbox_result resumes at 11. State 1 continues
 * only on OK. State 4 picks the remote GOTO (8) or a local adjustTo (6). State 10 ends.
 */
public static class ResumableSub_faveList_ItemClick extends BA.ResumableSub {
public ResumableSub_faveList_ItemClick(org.galvora.estimandroid2.main parent,int _position,Object _value) {
this.parent = parent;
this._position = _position;
this._value = _value;
}
org.galvora.estimandroid2.main parent;
int _position;
Object _value;
String[] _favparam = null;
anywheresoftware.b4a.objects.collections.List _modes = null;
int _result = 0;
estim._targetsettings _target = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;
case 0:
this.state = 1;
_favparam = new String[0];
Arrays.fill(_favparam,"");
// the program names of the firmware the server's unit runs
_modes = estim._modernfirmware ? estim._programsn : estim._programso;
// A remote favourite is split on commas. Field 0 is the ramp time in seconds, 4 is the program
// name, 5–8 are A to D, and 9 is the power setting. For example, fields
// "30",…,name,"20","25","40","60","H", with the name at index 2 of _modes, give
// ";GOTO=20,25,40,60,30,2,H".
_favparam = Regex.Split(",",BA.ObjectToString(_favourites.Get(_position)));
Common.Msgbox2Async(BA.ObjectToCharSequence("When you press OK, it will take the eStim unit "+_favparam[0]+" seconds to adjust to this setting"),BA.ObjectToCharSequence("Jumping to settings"),"OK","Cancel","",(CanvasWrapper.BitmapWrapper) AbsObjectWrapper.ConvertToWrapper(new CanvasWrapper.BitmapWrapper(), (Bitmap)(Common.Null)),processBA,false);
Common.WaitFor("msgbox_result", processBA, this, null);
this.state = 11;
return;
case 11:
this.state = 1;
_result = (Integer) result[0];
break;

case 1:
this.state = 10;
if (_result==DialogInterface.BUTTON_POSITIVE) { 
this.state = 3;
}
break;

case 3:
this.state = 4;
break;

case 4:
this.state = 9;
if (!statemanager._getsetting(mostCurrent.activityBA,"connectionType").equals("USB") && (estim._e4amode || estim._ecsmode)) { 
this.state = 8;
}else {
this.state = 6;
}
break;

case 6:
this.state = 9;
_target = new estim._targetsettings();
_target.duration = (int)(Double.parseDouble(_favparam[0]));
// The program name is mapped back to an index in the list that matches the firmware. IndexOf gives
// -1 when the name is absent.
_target.mode = _modes.IndexOf(_favparam[4]);
_target.reset = true;
_target.finalA = (int)(Double.parseDouble(_favparam[5]));
_target.finalB = (int)(Double.parseDouble(_favparam[6]));
_target.finalC = (int)(Double.parseDouble(_favparam[7]));
_target.finalD = (int)(Double.parseDouble(_favparam[8]));
_target.powerSetting = BA.ObjectToChar(_favparam[9]);
Common.CallSubDelayed2(processBA,estim.getObject(),"adjustTo",_target);
break;

case 8:
this.state = 9;
estim._percentcomplete = 0;
_sendstimcommand(";GOTO="+_favparam[5]+","+_favparam[6]+","+_favparam[7]+","+_favparam[8]+","+_favparam[0]+","+BA.NumberToString(_modes.IndexOf(_favparam[4]))+","+_favparam[9]);
break;

case 9:
this.state = 10;
break;

case 10:
this.state = -1;
break;
            }
        }
    }
}
/**
 * Steps through the six slots, wrapping at the ends, until it finds a stored favourite. For
 * example, current 4 going forward with slots 5 and 0 empty returns 1. If no slot is stored, six
 * steps bring it back to current.
 */
public static int  _getnextfave(int _current,boolean _forward) throws Exception{
int _next = _current;
// skip slots without a stored favourite, going round at most once
for (int _i = 1; _i <= 6; _i++) {
if (_forward) { 
_next = _next+1;
if (_next==6) { 
_next = 0;}
 }else {
_next = _next-1;
if (_next<0) { 
_next = 5;}
 }
if ((_localfavs[_next]).equals("") == false) { 
return _next;}
}
return _next;
}
/**
 * Makes fresh view wrappers for each new activity instance before activity_create loads the
 * layout. The toast helper is sized from the activity, which is already measured by this point.
 */
public static String  _globals() throws Exception{
mostCurrent._connecttoggle = new anywheresoftware.b4a.objects.CompoundButtonWrapper.ToggleButtonWrapper();
mostCurrent._allstop = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._powerlevel = new anywheresoftware.b4a.objects.CompoundButtonWrapper.ToggleButtonWrapper();
mostCurrent._powermode = new anywheresoftware.b4a.objects.SpinnerWrapper();
mostCurrent._program = new anywheresoftware.b4a.objects.SpinnerWrapper();
mostCurrent._aminus = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._bminus = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._aplus = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._bplus = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._levela = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._levelap2 = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._levelbp2 = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._levelb = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._favelist = new anywheresoftware.b4a.objects.SpinnerWrapper();
mostCurrent._settingc = new anywheresoftware.b4a.objects.SeekBarWrapper();
mostCurrent._settingd = new anywheresoftware.b4a.objects.SeekBarWrapper();
mostCurrent._clabel = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._dlabel = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._messagebox = new anywheresoftware.b4a.agraham.dialogs.InputDialog.CustomDialog();
mostCurrent._messagetext = new anywheresoftware.b4a.objects.EditTextWrapper();
mostCurrent._button1 = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._button2 = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._button3 = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._button4 = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._button5 = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._button6 = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._launchmode = new anywheresoftware.b4a.objects.SpinnerWrapper();
mostCurrent._counter = new anywheresoftware.b4a.objects.LabelWrapper();
_restartmotion = false;
mostCurrent._boost = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._halt = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._lastprog = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._nextprog = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._levelap3 = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._levelbp3 = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._powerinfo = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._proginfo = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._swmode = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._statusinfo = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._boostchooser = new anywheresoftware.b4a.agraham.dialogs.InputDialog.NumberDialog();
mostCurrent._grapha = new anywheresoftware.b4a.objects.ImageViewWrapper();
mostCurrent._graphb = new anywheresoftware.b4a.objects.ImageViewWrapper();
mostCurrent._grada = new anywheresoftware.b4a.objects.drawable.GradientDrawable();
mostCurrent._gradb = new anywheresoftware.b4a.objects.drawable.GradientDrawable();
_colsa = new int[2];
_colsb = new int[2];
_graphsize = 0;
_graphbase = 0;
mostCurrent._progimage = new anywheresoftware.b4a.objects.ImageViewWrapper();
mostCurrent._maxa = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._maxb = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._calibrate = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._results = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._motionaction = new anywheresoftware.b4a.objects.SpinnerWrapper();
mostCurrent._motionr2 = new anywheresoftware.b4a.objects.CompoundButtonWrapper.RadioButtonWrapper();
mostCurrent._motionr5 = new anywheresoftware.b4a.objects.CompoundButtonWrapper.RadioButtonWrapper();
mostCurrent._motionrun = new anywheresoftware.b4a.objects.CompoundButtonWrapper.ToggleButtonWrapper();
mostCurrent._stimtabs = new anywheresoftware.b4a.objects.TabHostWrapper();
mostCurrent._settingsicon = new anywheresoftware.b4a.objects.ImageViewWrapper();
mostCurrent._myt = new org.galvora.estimandroid2.ctoast();
mostCurrent._myt._initialize(mostCurrent.activityBA,mostCurrent._activity,getObject(),mostCurrent._activity.getHeight(),mostCurrent._activity.getWidth());
_closecounter = 0;
mostCurrent._tabmanager = new uk.co.martinpearman.b4a.tabhostextras.TabHostExtras();
mostCurrent._setmenu = new de.amberhome.actionbarhelper.PopupMenuWrapper();
return "";
}
/**
 * Acts only while a sequence runs. It switches between paused and running, and the button text
 * shows the next action.
 */
public static String  _halt_click() throws Exception{
if (estim._sequencerunning) { 
if (estim._sequencepaused) { 
Common.CallSubNew(processBA,estim.getObject(),"resumeSequence");
mostCurrent._halt.setText(BA.ObjectToCharSequence("Halt"));
 }else {
Common.CallSubNew2(processBA,estim.getObject(),"pauseSequence",false);
mostCurrent._halt.setText(BA.ObjectToCharSequence("Resume"));
 }
 }
return "";
}
/**
 * Calls pauseSequence with true and puts the label back to "Halt".
 */
public static String  _halt_longclick() throws Exception{
if (estim._sequencerunning) { 
Common.CallSubNew2(processBA,estim.getObject(),"pauseSequence",true);
mostCurrent._halt.setText(BA.ObjectToCharSequence("Halt"));
 }
return "";
}
public static void  _jobdone(httpjob _job) throws Exception{
ResumableSub_jobDone rs = new ResumableSub_jobDone(null,_job);
rs.resume(processBA, null);
}
/**
 * Handles both jobs this class starts. "appinfo" is the update check reply. Any other name is
 * taken as the finished package download started in state 17.
 */
public static class ResumableSub_jobDone extends BA.ResumableSub {
public ResumableSub_jobDone(org.galvora.estimandroid2.main parent,httpjob _job) {
this.parent = parent;
this._job = _job;
}
org.galvora.estimandroid2.main parent;
httpjob _job;
JSONParser _apijson = null;
Map _apiresults = null;
Map _appdetails = null;
String _newinfo = "";
int _result = 0;
httpjob _downloader = null;
File.OutputStreamWrapper _apkfile = null;
IntentWrapper _i = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;
case 0:
this.state = 1;
break;

case 1:
this.state = 28;
if (_job._success) { 
this.state = 3;
}else {
this.state = 27;
}
break;

case 3:
this.state = 4;
break;

case 4:
this.state = 25;
if (_job._jobname.equals("appinfo")) { 
this.state = 6;
}else {
this.state = 24;
}
break;

case 6:
this.state = 7;
_apijson = new JSONParser();
_apiresults = new Map();
_apijson.Initialize(_job._getstring());
_apiresults = _apijson.NextObject();
break;

case 7:
this.state = 22;
// An explicit "error" status in the JSON ends with an error message, and no update details are
// read.
if (_apiresults.Get("status").equals("error")) { 
this.state = 9;
}else {
this.state = 11;
}
break;

case 9:
this.state = 22;
Common.MsgboxAsync(BA.ObjectToCharSequence("Invalid response received from update server"),BA.ObjectToCharSequence("Sorry, there was an error"),processBA);
break;

case 11:
this.state = 12;
_appdetails = new Map();
_appdetails.setObject((Map.MyMap)(_apiresults.Get("appinfo")));
break;

case 12:
this.state = 21;
// The latest build on the server is compared with _appinfo. For example, a latestbuild of 265
// against 260 offers the update, while 260 reports that the app is up to date.
if (BA.ObjectToNumber(_appdetails.Get("latestbuild"))>_appinfo) { 
this.state = 14;
}else {
this.state = 20;
}
break;

case 14:
this.state = 15;
_newinfo = "";
_newinfo = "Version "+BA.ObjectToString(_appdetails.Get("latestversion"))+" (build "+BA.ObjectToString(_appdetails.Get("latestbuild"))+")\n\n"+BA.ObjectToString(_appdetails.Get("notes"));
// "Install" is the positive button and "Ignore" the negative one. The sub waits at state 29 for
// the answer.
Common.Msgbox2Async(BA.ObjectToCharSequence(_newinfo),BA.ObjectToCharSequence("Update available"),"Install","","Ignore",(CanvasWrapper.BitmapWrapper) AbsObjectWrapper.ConvertToWrapper(new CanvasWrapper.BitmapWrapper(), (Bitmap)(Common.Null)),processBA,true);
Common.WaitFor("msgbox_result", processBA, this, null);
this.state = 29;
return;
case 29:
this.state = 15;
_result = (Integer) result[0];
break;

case 15:
this.state = 18;
if (_result==DialogInterface.BUTTON_POSITIVE) { 
this.state = 17;
}
break;

case 17:
this.state = 18;
// The build number is kept so the download case can name the saved file after it.
_newbuild = BA.ObjectToString(_appdetails.Get("latestbuild"));
_downloader = new httpjob();
_downloader._initialize(processBA,"update",main.getObject());
_downloader._download(BA.ObjectToString(_appdetails.Get("url")));
break;

case 18:
this.state = 21;
break;

case 20:
this.state = 21;
Common.MsgboxAsync(BA.ObjectToCharSequence("Your app is up to date"),BA.ObjectToCharSequence("No update available"),processBA);
break;

case 21:
this.state = 22;
break;

case 22:
this.state = 25;
break;

case 24:
this.state = 25;
// the downloaded package is saved and handed to the installer
_apkfile = new File.OutputStreamWrapper();
_apkfile = File.OpenOutput(File.getDirDefaultExternal(),"estim4android-"+_newbuild+".apk",false);
File.Copy2(_job._getinputstream().getObject(),_apkfile.getObject());
_apkfile.Close();
_i = new IntentWrapper();
_i.Initialize("android.intent.action.VIEW","file://"+File.Combine(File.getDirDefaultExternal(),"estim4android-"+_newbuild+".apk"));
_i.SetType("application/vnd.android.package-archive");
Common.StartActivity(processBA,_i.getObject());
break;

case 25:
// Every branch of a successful job joins here before the sub ends.
this.state = 28;
break;

case 27:
this.state = 28;
// Any failed job, whether the check or the download, ends with this message.
Common.MsgboxAsync(BA.ObjectToCharSequence("Sorry. Please try later"),BA.ObjectToCharSequence("Unable to contact server"),processBA);
break;

case 28:
this.state = -1;
break;
            }
        }
    }
}
/**
 * Builds a button label from a stored favourite. Field 1 is used as an index into the program
 * spinner. For example, "H,3,20,25,40,60" gives "<program 3> (Hi)\nA20 B25", and an empty slot
 * gives "Hold to store".
 */
public static String  _labelfav(int _i) throws Exception{
String _label = "";
String[] _favline = new String[0];
Arrays.fill(_favline,"");
if ((_localfavs[_i]).equals("")) { 
_label = "Hold to store";
 }else {
_favline = Regex.Split(",",_localfavs[_i]);
String _progname = mostCurrent._program.GetItem((int) (Double.parseDouble(_favline[1])));
if ((_favline[0]).equals("H")) { 
_label = _progname+" (Hi)";
 }else {
_label = _progname+" (Lo)";
 }
_label = _label+"\nA"+_favline[2]+" B"+_favline[3];
 }
return _label;
}
public static String  _lastprog_click() throws Exception{
int _next = 0;
_next = _getnextfave(_currentfave,false);
if ((_localfavs[_next]).equals("") == false) { 
_launchfavourite(_next,false);}
return "";
}
/**
 * Nothing is sent while disconnected. A user launch takes the mode from the dialog or the
 * launch-mode spinner, while a motion launch always jolts.
 */
public static String  _launchfavourite(int _favno,boolean _motiontriggered) throws Exception{
String[] _favline = null;
estim._targetsettings _target = null;
_favline = new String[0];
Arrays.fill(_favline,"");
_target = new estim._targetsettings();
if (!estim._connected) { 
Common.MsgboxAsync(BA.ObjectToCharSequence("You must connect to the eStim unit first"),BA.ObjectToCharSequence("Not connected!"),processBA);
 }else {
if (!_motiontriggered) { 
if (mostCurrent._launchmode.getSelectedIndex()==0) { 
// The choices are indexed 0–7 as Go to, 3.5s Jolt, 5s Jolt and the five rises. Cancel returns
// without sending anything.
_launch = Common.InputList(Common.ArrayToList(new String[]{"Go to","3.5s Jolt","5s Jolt","30s Rise","60s Rise","3 min Rise","5 min Rise","10 min Rise"}),BA.ObjectToCharSequence("Use settings for:"),-1,mostCurrent.activityBA);
if (_launch==Common.DialogResponse.CANCEL) { 
return "";}
 }else {
_launch = mostCurrent._launchmode.getSelectedIndex()-1;
 }
_restartmotion = false;
 }else {
// The first motion radio button gives the 3.5 s jolt (1), and otherwise the 5 s jolt (2). The
// sensor is stopped so one movement cannot fire again until _progtimer_tick restarts it.
if (mostCurrent._motionr2.getChecked()) { 
_launch = 1;
 }else {
_launch = 2;
 }
_axel.StopListening(processBA);
_restartmotion = true;
 }
_currentfave = _favno;
_favline = Regex.Split(",",_localfavs[_favno]);
// Go to and the jolts set everything at once. Field 0 ("H" or "L") is sent as its own command,
// followed by program, C, D, A and B. For a jolt, _progtimer sends K after 3.5 s or 5 s.
if (_launch<3) { 
_sendstimcommand(_favline[0]);
_sendstimcommand("M"+_favline[1]);
_sendstimcommand("C"+_favline[4]);
_sendstimcommand("D"+_favline[5]);
_sendstimcommand("A"+_favline[2]);
_sendstimcommand("B"+_favline[3]);
if (_launch==1) { 
_progtimer.setInterval(3500L);
_progtimer.setEnabled(true);
 }else if(_launch==2) { 
_progtimer.setInterval(5000L);
_progtimer.setEnabled(true);
 }
 }else {
// A rise ramps to the favourite through a target with reset set.
_target.powerSetting = BA.ObjectToChar(_favline[0]);
_target.mode = (int)(Double.parseDouble(_favline[1]));
_target.finalA = (int)(Double.parseDouble(_favline[2]));
_target.finalB = (int)(Double.parseDouble(_favline[3]));
_target.finalC = (int)(Double.parseDouble(_favline[4]));
_target.finalD = (int)(Double.parseDouble(_favline[5]));
_target.reset = true;
// switchObjectToInt returns the position of the match, so case 0 is launch 3. Launches 3–7 map to
// 30, 60, 180, 300 and 600 seconds.
switch (BA.switchObjectToInt(_launch,3,4,5,6,7)) {
case 0: {
_target.duration = 30;
 break; }
case 1: {
_target.duration = 60;
 break; }
case 2: {
_target.duration = 180;
 break; }
case 3: {
_target.duration = 300;
 break; }
case 4: {
_target.duration = 600;
 break; }
}
// remote Estim Control / e4a connections run the whole ramp on the far side
if (!statemanager._getsetting(mostCurrent.activityBA,"connectionType").equals("USB") && (estim._ecsmode || estim._e4amode)) { 
if (_launch>=3) { 
estim._percentcomplete = 0;
_sendstimcommand(";GOTO="+BA.NumberToString(_target.finalA)+","+BA.NumberToString(_target.finalB)+","+BA.NumberToString(_target.finalC)+","+BA.NumberToString(_target.finalD)+","+BA.NumberToString(_target.duration)+","+BA.NumberToString(_target.mode)+","+_favline[0]);
return "";
 }
 }
// Local connections, and the USB case, hand the ramp to estim's adjustTo.
Common.CallSubDelayed2(processBA,estim.getObject(),"adjustTo",_target);
 }
 }
return "";
}
public static String  _launchmode_itemclick(int _position,Object _value) throws Exception{
// The status label mirrors the chosen launch mode.
mostCurrent._swmode.setText(BA.ObjectToCharSequence("Switch via "+mostCurrent._launchmode.getSelectedItem()));
return "";
}
/**
 * Always adds six entries, so the spinner index equals the slot number. Unset slots contain "not
 * set", which the sensor handler checks before launching.
 */
public static String  _loadmotionfavs() throws Exception{
mostCurrent._motionaction.Clear();
for (int _i = 0; _i <= 5; _i++) {
if ((_localfavs[_i]).equals("") == false) { 
mostCurrent._motionaction.Add(_labelfav(_i));
 }else {
mostCurrent._motionaction.Add("Favourite "+BA.NumberToString((_i+1))+" not set");
 }
}
return "";
}
/**
 * Each remote entry is split at its first comma. The name goes to the spinner and the rest to
 * _favourites at the same index, so a click position picks the matching parameters.
 */
public static String  _loadremotefaves() throws Exception{
String _sel = "";
mostCurrent._favelist.Clear();
_favourites.Clear();
final int limit = estim._ecsfavourites.getSize()-1;
for (int _i = 0; _i <= limit; _i++) {
_sel = BA.ObjectToString(estim._ecsfavourites.Get(_i));
mostCurrent._favelist.Add(_sel.substring(0,_sel.indexOf(",")));
_favourites.Add(_sel.substring(_sel.indexOf(",")+1));
}
mostCurrent._favelist.setVisible(true);
mostCurrent._favelist.setEnabled(true);
return "";
}
public static String  _message_click() throws Exception{
int _result = 0;
if (estim._connected) { 
// The empty branch lets the message through when either the connection type or the listener is TCP
// or BROKER. Any other combination shows the toast and returns.
if ((statemanager._getsetting2(mostCurrent.activityBA,"connectionType","")).equals("TCP") || (statemanager._getsetting2(mostCurrent.activityBA,"connectionType","")).equals("BROKER") || (statemanager._getsetting2(mostCurrent.activityBA,"listenVia","")).equals("TCP") || (statemanager._getsetting2(mostCurrent.activityBA,"listenVia","")).equals("BROKER")) { 
 }else {
Common.ToastMessageShow(BA.ObjectToCharSequence("Remote messages are not available with this connection"),false);
return "";
 }
mostCurrent._messagetext.setText(BA.ObjectToCharSequence(""));
// Modal custom dialog. On Send, remote modes get ";msg=" and other links get "#", both ending with
// a carriage return.
_result = mostCurrent._messagebox.Show("Send a remote message","Send","Cancel","",mostCurrent.activityBA,(Bitmap)(Common.Null));
if (_result==DialogInterface.BUTTON_POSITIVE) { 
if ((estim._ecsmode || estim._e4amode)) { 
_sendstimcommand(";msg="+mostCurrent._messagetext.getText()+BA.ObjectToString(Common.Chr(13)));
 }else {
_sendstimcommand("#"+mostCurrent._messagetext.getText()+BA.ObjectToString(Common.Chr(13)));
 }
 }
 }else {
Common.ToastMessageShow(BA.ObjectToCharSequence("Remote messages are not available with this connection"),false);
return "";
 }
return "";
}
/**
 * The motion toggle starts or stops the sensor directly. Movement acts only if the bounds were
 * calibrated.
 */
public static String  _motionrun_checkedchange(boolean _checked) throws Exception{
if (_checked) { 
_motionenabled = true;
_axel.StartListening(processBA,"sensor");
 }else {
_motionenabled = false;
_axel.StopListening(processBA);
 }
return "";
}
public static String  _nextprog_click() throws Exception{
int _next = 0;
_next = _getnextfave(_currentfave,true);
if ((_localfavs[_next]).equals("") == false) { 
_launchfavourite(_next,false);}
return "";
}
/**
 * Unchecks the toggle while it is disabled, so only the visual state changes and the service is
 * not stopped.
 */
public static String  _offlinemode() throws Exception{
mostCurrent._connecttoggle.setEnabled(false);
mostCurrent._connecttoggle.setChecked(false);
mostCurrent._connecttoggle.setEnabled(true);
return "";
}
public static void  _offlinequery() throws Exception{
ResumableSub_offlineQuery rs = new ResumableSub_offlineQuery(null);
rs.resume(processBA, null);
}
/**
 * States: 0 asks and waits at 7. The positive button ("View Users") clears the user and profile
 * lists and sends ";users". The negative button, or a dismissal, goes offline.
 */
public static class ResumableSub_offlineQuery extends BA.ResumableSub {
public ResumableSub_offlineQuery(org.galvora.estimandroid2.main parent) {
this.parent = parent;
}
org.galvora.estimandroid2.main parent;
int _result = 0;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;
case 0:
this.state = 1;
_result = 0;
Common.Msgbox2Async(BA.ObjectToCharSequence("It was not possible to connect to the requested user. Do you wish to go offline, or view other available users?"),BA.ObjectToCharSequence("StimBroker"),"View Users","","Go offline",(CanvasWrapper.BitmapWrapper) AbsObjectWrapper.ConvertToWrapper(new CanvasWrapper.BitmapWrapper(), (Bitmap)(Common.Null)),processBA,true);
Common.WaitFor("msgbox_result", processBA, this, null);
this.state = 7;
return;
case 7:
this.state = 1;
_result = (Integer) result[0];
break;

case 1:
this.state = 6;
if (_result==DialogInterface.BUTTON_POSITIVE) { 
this.state = 3;
}else {
this.state = 5;
}
break;

case 3:
this.state = 6;
estim._brokerusers.Initialize();
estim._brokerprofiles.Initialize();
estim._brokerstream._write(";users"+BA.ObjectToString(Common.Chr(13)));
break;

case 5:
this.state = 6;
_offlinemode();
break;

case 6:
this.state = -1;
break;
            }
        }
    }
}
/**
 * States: 0 shows the request and waits at 7. Accept writes ";accept=<user>", and any other answer
 * writes ";reject=<user>", both terminated by a carriage return.
 */
public static class ResumableSub_brokerInbound extends BA.ResumableSub {
public ResumableSub_brokerInbound(org.galvora.estimandroid2.main parent,String _user,String _profile) {
this.parent = parent;
this._user = _user;
this._profile = _profile;
}
org.galvora.estimandroid2.main parent;
String _user;
String _profile;
int _result = 0;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;
case 0:
this.state = 1;
Common.Msgbox2Async(BA.ObjectToCharSequence(_user+" is requesting a connection\nProfile: "+_profile+"\nDo you want to accept or reject this connection?"),BA.ObjectToCharSequence("StimBroker request"),"Accept","","Reject",(CanvasWrapper.BitmapWrapper) AbsObjectWrapper.ConvertToWrapper(new CanvasWrapper.BitmapWrapper(), (Bitmap)(Common.Null)),processBA,false);
Common.WaitFor("msgbox_result", processBA, this, null);
this.state = 7;
return;
case 7:
this.state = 1;
_result = (Integer) result[0];
break;

case 1:
this.state = 6;
if (_result==DialogInterface.BUTTON_POSITIVE) { 
this.state = 3;
}else {
this.state = 5;
}
break;

case 3:
this.state = 6;
estim._brokerstream._write(";accept="+_user+BA.ObjectToString(Common.Chr(13)));
break;

case 5:
this.state = 6;
estim._brokerstream._write(";reject="+_user+BA.ObjectToString(Common.Chr(13)));
break;

case 6:
this.state = -1;
break;
            }
        }
    }
}
public static String  _popupcustommsg(String _msg) throws Exception{
// Shows a custom toast with white text on dark grey. The other arguments are passed unchanged to
// ctoast.
mostCurrent._myt._toastmessageshow2(_msg,4,50,50,"",android.graphics.Color.WHITE,android.graphics.Color.DKGRAY,36,true);
return "";
}
public static String  _powerlevel_checkedchange(boolean _checked) throws Exception{
// Acts only while enabled, so _updatedisplay can set the toggle without sending anything. H is
// sent only if estim is not already high. L checks this class's _highpower, which _updatedisplay
// keeps in step.
if (mostCurrent._powerlevel.getEnabled()) { 
if (_checked) { 
if (!estim._highpower) { 
_sendstimcommand("H");
 }
 }else {
if (_highpower) { 
_sendstimcommand("L");
 }
 }
 }
return "";
}
public static String  _powermode_itemclick(int _position,Object _value) throws Exception{
// Maps the spinner text to a power command: Lo to L, Hi to H, and Dyn to Y.
switch (BA.switchObjectToInt(_value,"Lo","Hi","Dyn")) {
case 0: {
_sendstimcommand("L");
 break; }
case 1: {
_sendstimcommand("H");
 break; }
case 2: {
_sendstimcommand("Y");
 break; }
}
return "";
}
/**
 * Sets the process-wide defaults once per process. _appinfo is the build number compared with the
 * server's latestbuild during an update check.
 */
public static String  _process_globals() throws Exception{
_connected = false;
_ecsmode = false;
_favourites = new anywheresoftware.b4a.objects.collections.List();
_highpower = false;
_btmode = false;
_localfavs = new String[6];
// Fills every slot with "" because slots are compared with "" everywhere, and a null slot would
// throw there.
java.util.Arrays.fill(_localfavs,"");
_appversion = "2.60";
_appinfo = 260;
_newbuild = "";
_cmdsequence = new anywheresoftware.b4a.objects.collections.List();
_seqtimer = new anywheresoftware.b4a.objects.Timer();
_progtimer = new anywheresoftware.b4a.objects.Timer();
_seqtimer.Initialize(processBA,"seqTimer",300L);
_seqtimer.setEnabled(false);
_progtimer.Initialize(processBA,"progTimer",2000L);
_progtimer.setEnabled(false);
_launch = 0;
_currentfave = 0;
_favsstored = true;
_boosta = 5;
_boostb = 5;
_boosttime = 30;
_axel = new anywheresoftware.b4a.phone.Phone.PhoneAccelerometer();
_xmin = 0f;
_xmax = 0f;
_ymin = 0f;
_ymax = 0f;
_zmin = 0f;
_zmax = 0f;
_calcount = 10;
_calibrated = false;
_motionenabled = false;
_caltimer = new anywheresoftware.b4a.objects.Timer();
_caltimer.Initialize(processBA,"calibrator",1000L);
_caltimer.setEnabled(false);
_lasttab = 0;
_lastchange = 0L;
_launchtarget = "";
return "";
}
/**
 * A reply may hold several lines. Lines starting with ";FAV:" are split like remote favourites:
 * ";FAV:Warmup,30,…" adds "Warmup" to the spinner and "30,…" to _favourites. The offset 5 skips
 * the prefix.
 */
public static String  _processextcommand(String _data) throws Exception{
String[] _crfav = null;
if (_data.contains("\n")) { 
_crfav = Regex.Split("\n",_data);
final int limit = _crfav.length-1;
for (int _i = 0; _i <= limit; _i++) {
if (_crfav[_i].startsWith(";FAV:")) { 
mostCurrent._favelist.Add(_crfav[_i].substring(5,_crfav[_i].indexOf(",")));
_favourites.Add(_crfav[_i].substring(_crfav[_i].indexOf(",")+1));
 }
 }
 }else {
if (_data.startsWith(";FAV:")) { 
mostCurrent._favelist.Add(_data.substring(5,_data.indexOf(",")));
_favourites.Add(_data.substring(_data.indexOf(",")+1));
 }
 }
return "";
}
public static String  _program_itemclick(int _position,Object _value) throws Exception{
// The spinner position is sent as the program number, for example position 4 sends "M4".
_sendstimcommand("M"+BA.NumberToString(_position));
return "";
}
/**
 * A one-shot timer that ends a jolt with K. The sensor is restarted only if the launch came from
 * motion and the motion toggle is still on.
 */
public static String  _progtimer_tick() throws Exception{
_sendstimcommand("K");
_progtimer.setEnabled(false);
if (_restartmotion && mostCurrent._motionrun.getChecked()) { 
_axel.StartListening(processBA,"sensor");
 }
return "";
}
public static int  _queryclear(int _fave) throws Exception{
// A modal dialog that returns the button pressed. "Clear" is the positive button, which the caller
// checks for.
return Common.Msgbox2(BA.ObjectToCharSequence("Clear or Keep the favourite stored on this button?"),BA.ObjectToCharSequence("Erase favourite "+BA.NumberToString(_fave)),"Clear","","Keep",(Bitmap)(Common.Null),mostCurrent.activityBA);
}
public static int  _querystore(int _fave) throws Exception{
String _prog = "";
_prog = mostCurrent._program.getSelectedItem();
// Shows the current program and levels in the question, and returns the button pressed.
return Common.Msgbox2(BA.ObjectToCharSequence("Store "+_prog+" (A"+BA.NumberToString(estim._levela)+", B"+BA.NumberToString(estim._levelb)+") as favourite?"),BA.ObjectToCharSequence("Favourite "+BA.NumberToString(_fave)),"Yes","","No",(Bitmap)(Common.Null),mostCurrent.activityBA);
}
public static String  _relaycontrol_click() throws Exception{
anywheresoftware.b4a.objects.collections.List _allmenus = null;
int _result = 0;
String _op = "";
_allmenus = new anywheresoftware.b4a.objects.collections.List();
_allmenus.Initialize();
// Offered only when estim reports relays. Otherwise the list stays empty and the toast is shown.
if (estim._relaysavailable) { 
_allmenus.AddAll(Common.ArrayToList(new String[]{"All off","All on","Relay 1 off","Relay 1 on","Relay 2 off","Relay 2 on"}));
 }
if (_allmenus.getSize()==0) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("Relay control is not available"),false);
 }else {
_result = Common.InputList(_allmenus,BA.ObjectToCharSequence("Relay control"),-1,mostCurrent.activityBA);
if (_result>=0) { 
_op = "";
switch (_result) {
case 0:
_op = "alloff";
 break;
case 1:
_op = "allon";
 break;
case 2:
_op = "relay1off";
 break;
case 3:
_op = "relay1on";
 break;
case 4:
_op = "relay2off";
 break;
case 5:
_op = "relay2on";
 break;
}
// The chosen operation is sent as ";relay=<op>" only on non-USB connections. Over USB the choice
// has no effect.
if (((statemanager._getsetting(mostCurrent.activityBA,"connectionType")).equals("USB")) == false) { 
_sendstimcommand(";relay="+_op);
 }
 }
 }
return "";
}
public static void  _savecurrent_click() throws Exception{
ResumableSub_SaveCurrent_Click rs = new ResumableSub_SaveCurrent_Click(null);
rs.resume(processBA, null);
}
/**
 * States: 1 skips everything while disconnected. State 4 shows a notice in non-ECS modes and
 * otherwise asks at 8, waiting at 15. On Yes, state 11 sends ";save" and reloads the favourites
 * through _ecsinit.
 */
public static class ResumableSub_SaveCurrent_Click extends BA.ResumableSub {
public ResumableSub_SaveCurrent_Click(org.galvora.estimandroid2.main parent) {
this.parent = parent;
}
org.galvora.estimandroid2.main parent;
int _result = 0;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;
case 0:
this.state = 1;
break;

case 1:
this.state = 14;
if (estim._connected) { 
this.state = 3;
}
break;

case 3:
this.state = 4;
break;

case 4:
this.state = 13;
if (!estim._ecsmode) { 
this.state = 6;
}else {
this.state = 8;
}
break;

case 6:
this.state = 13;
Common.MsgboxAsync(BA.ObjectToCharSequence("You can only save settings when using Estim Control/Server"),BA.ObjectToCharSequence("Sorry"),processBA);
break;

case 8:
this.state = 9;
Common.Msgbox2Async(BA.ObjectToCharSequence("Save and update remote favourites list?"),BA.ObjectToCharSequence("Save settings?"),"Yes","No","",(CanvasWrapper.BitmapWrapper) AbsObjectWrapper.ConvertToWrapper(new CanvasWrapper.BitmapWrapper(), (Bitmap)(Common.Null)),processBA,false);
Common.WaitFor("msgbox_result", processBA, this, null);
this.state = 15;
return;
case 15:
this.state = 9;
_result = (Integer) result[0];
break;

case 9:
this.state = 12;
if (_result==DialogInterface.BUTTON_POSITIVE) { 
this.state = 11;
}
break;

case 11:
this.state = 12;
_sendstimcommand(";save");
Common.MsgboxAsync(BA.ObjectToCharSequence("Reloading favourites"),BA.ObjectToCharSequence("Settings saved"),processBA);
_ecsinit();
break;

case 12:
this.state = 13;
break;

case 13:
this.state = 14;
break;

case 14:
this.state = -1;
break;
            }
        }
    }
}
/**
 * Every device command passes through here. Commands are dropped silently while estim is
 * disconnected, and otherwise queued as a delayed call to estim's sendStimCommand.
 */
public static String  _sendstimcommand(String _cmd) throws Exception{
if (estim._connected) { 
Common.CallSubDelayed2(processBA,estim.getObject(),"sendStimCommand",_cmd);
 }
return "";
}
public static String  _sensor_accelerometerchanged(float _x,float _y,float _z) throws Exception{
// While uncalibrated, each reading widens the min/max box on every axis.
if (!_calibrated) { 
if (_x<_xmin) { 
_xmin = _x;}
if (_x>_xmax) { 
_xmax = _x;}
if (_y<_ymin) { 
_ymin = _y;}
if (_y>_ymax) { 
_ymax = _y;}
if (_z<_zmin) { 
_zmin = _z;}
if (_z>_zmax) { 
_zmax = _z;}
 }else {
// After calibration, any axis outside its box counts as movement and launches the favourite whose
// index matches the motion spinner. The launch stops the sensor until the jolt ends.
if ((_x<_xmin) || (_x>_xmax) || (_y<_ymin) || (_y>_ymax) || (_z<_zmin) || (_z>_zmax)) { 
mostCurrent._results.setText(BA.ObjectToCharSequence("Movement detected!"));
if (!mostCurrent._motionaction.getSelectedItem().contains("not set")) { 
_launchfavourite(mostCurrent._motionaction.getSelectedIndex(),true);
 }else {
mostCurrent._results.setText(BA.ObjectToCharSequence("Invalid favourite"));
 }
 }else {
mostCurrent._results.setText(BA.ObjectToCharSequence("OK"));
 }
 }
return "";
}
public static String  _setmenu_itemclicked(MenuItemWrapper _item) throws Exception{
// Popup ids 1–6 become switch cases 0–5: settings, status, message, save, countdown and update
// check.
switch (BA.switchObjectToInt(_item.getId(),1,2,3,4,5,6)) {
case 0:
Common.StartActivity(processBA,estimsettings.getObject());
 break;
case 1:
_status_click();
 break;
case 2:
_message_click();
 break;
case 3:
_savecurrent_click();
 break;
case 4:
_startcountdown_click();
 break;
case 5:
_updatecheck_click();
 break;
}
return "";
}
public static String  _settingc_valuechanged(int _value,boolean _userchanged) throws Exception{
// Only user moves are sent, so setValue in _updatedisplay does not echo a command back to the
// device.
if (_userchanged) { 
_sendstimcommand("C"+BA.NumberToString(_value));
 }
return "";
}
public static String  _settingd_valuechanged(int _value,boolean _userchanged) throws Exception{
if (_userchanged) { 
_sendstimcommand("D"+BA.NumberToString(_value));
 }
return "";
}
public static String  _settings_click() throws Exception{
// Opening settings is refused while connected. Otherwise the service is stopped before settings
// open.
if (estim._connected) { 
Common.MsgboxAsync(BA.ObjectToCharSequence("You must disconnect from the eStim before changing settings"),BA.ObjectToCharSequence("Please disconnect"),processBA);
 }else {
Common.StopService(processBA,estim.getObject());
Common.StartActivity(processBA,estimsettings.getObject());
 }
return "";
}
public static String  _settingsicon_click() throws Exception{
// A short tap opens the popup menu, and a long press opens settings directly.
mostCurrent._setmenu.Show();
return "";
}
public static String  _settingsicon_longclick() throws Exception{
Common.StartActivity(processBA,estimsettings.getObject());
return "";
}
public static String  _startcountdown_click() throws Exception{
InputDialog _i = null;
if (!estim._connected) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("You must be connected to start a countdown"),false);
 }else {
_i = new InputDialog();
_i.setInputType(InputType.TYPE_CLASS_NUMBER);
_i.setHint("Enter whole numbers");
_i.Show("Enter the session duration in minutes","Countdown timer","OK","Cancel countdown","Back",mostCurrent.activityBA,(Bitmap)(Common.Null));
// OK passes the typed text to configureTimeout, and BUTTON_NEUTRAL calls stopTimeout. Any other
// response only hides the keyboard.
switch (BA.switchObjectToInt(_i.getResponse(),DialogInterface.BUTTON_POSITIVE,DialogInterface.BUTTON_NEUTRAL)) {
case 0:
Common.CallSubDelayed2(processBA,estim.getObject(),"configureTimeout",_i.getInput());
 break;
case 1:
Common.CallSubDelayed(processBA,estim.getObject(),"stopTimeout");
 break;
}
Phone.HideKeyboard(mostCurrent._activity);
 }
return "";
}
public static String  _status_click() throws Exception{
String _v = "";
if (estim._connected) { 
_v = estim._firmware;
// Firmware and battery come from estim's last reported state.
Common.MsgboxAsync(BA.ObjectToCharSequence("Device is connected, running firmware "+_v+", battery "+BA.NumberToString(estim._battery)+"%"),BA.ObjectToCharSequence("Estim device status"),processBA);
 }else {
Common.MsgboxAsync(BA.ObjectToCharSequence("Device is not connected. Connect to retrieve status"),BA.ObjectToCharSequence("Estim device status"),processBA);
 }
return "";
}
public static String  _stimtabs_tabchanged() throws Exception{
// Index 3 is the "move" tab, so the motion list is rebuilt from the current favourites each time
// that tab is opened.
if (mostCurrent._stimtabs.getCurrentTab()==3) { 
_loadmotionfavs();}
return "";
}
/**
 * Stores the current state in slot _i and returns the button label. For example, high power,
 * program index 2, A20, B25, C40 and D60 store "H,2,20,25,40,60" and return "<program> (Hi)\nA20
 * B25".
 */
public static String  _storecurrentsetting(int _i) throws Exception{
String _progname = "";
String _outstring = "";
_progname = mostCurrent._program.getSelectedItem()+" ";
if (estim._highpower) { 
_outstring = _progname+"(Hi)";
_localfavs[_i] = "H,";
 }else {
_outstring = _progname+"(Lo)";
_localfavs[_i] = "L,";
 }
_outstring = _outstring+"\nA"+BA.NumberToString(estim._levela)+" B"+BA.NumberToString(estim._levelb);
_localfavs[_i] = _localfavs[_i]+BA.NumberToString(mostCurrent._program.getSelectedIndex())+","+BA.NumberToString(estim._levela)+","+BA.NumberToString(estim._levelb)+","+BA.NumberToString(estim._levelc)+","+BA.NumberToString(estim._leveld);
return _outstring;
}
public static String  _updatecheck_click() throws Exception{
// The reply arrives in _jobdone under the job name "appinfo".
httpjob _j = null;
_j = new httpjob();
_j._initialize(processBA,"appinfo",main.getObject());
_j._poststring("https://api.updates.example/appinfo/","platform=android&appcode="+BA.NumberToString(2));
return "";
}
/**
 * Refreshes every view from estim's state. It is called on resume while connected, and by other
 * code whenever the device state changes.
 */
public static String  _updatedisplay() throws Exception{
mostCurrent._levela.setText(BA.ObjectToCharSequence(estim._levela));
mostCurrent._levelap2.setText(BA.ObjectToCharSequence(estim._levela));
mostCurrent._levelap3.setText(BA.ObjectToCharSequence(estim._levela));
mostCurrent._levelb.setText(BA.ObjectToCharSequence(estim._levelb));
mostCurrent._levelbp2.setText(BA.ObjectToCharSequence(estim._levelb));
mostCurrent._levelbp3.setText(BA.ObjectToCharSequence(estim._levelb));
mostCurrent._settingc.setValue(estim._levelc);
mostCurrent._settingd.setValue(estim._leveld);
// Disabled while it is set, so _powerlevel_checkedchange does not send H or L back to the device.
mostCurrent._powerlevel.setEnabled(false);
if (estim._highpower) { 
mostCurrent._powerlevel.setChecked(true);
_highpower = true;
mostCurrent._powerinfo.setText(BA.ObjectToCharSequence("Hi"));
 }else {
mostCurrent._powerlevel.setChecked(false);
_highpower = false;
mostCurrent._powerinfo.setText(BA.ObjectToCharSequence("Lo"));
 }
mostCurrent._powerlevel.setEnabled(true);
if (estim._modernfirmware) { 
// The program list is replaced only when its size differs from the list for the firmware type,
// which shows a toast once instead of on every refresh.
if (mostCurrent._program.getSize()!=estim._programsn.getSize()) { 
mostCurrent._program.Clear();
mostCurrent._program.AddAll(estim._programsn);
Common.ToastMessageShow(BA.ObjectToCharSequence("Updating interface"),false);
 }
 }
if (Common.Not(estim._modernfirmware)) { 
if (mostCurrent._program.getSize()!=estim._programso.getSize()) { 
mostCurrent._program.Clear();
mostCurrent._program.AddAll(estim._programso);
Common.ToastMessageShow(BA.ObjectToCharSequence("Updating interface"),false);
 }
 }
if (estim._modernfirmware) { 
mostCurrent._powermode.setVisible(true);
mostCurrent._powerlevel.setVisible(false);
// The spinner is disabled while its selection is set from estim's power character: L, H or D
// selects 0, 1 or 2.
mostCurrent._powermode.setEnabled(false);
switch (BA.switchObjectToInt(estim._powermode,BA.ObjectToChar("L"),BA.ObjectToChar("H"),BA.ObjectToChar("D"))) {
case 0:
mostCurrent._powermode.setSelectedIndex(0);
 break;
case 1:
mostCurrent._powermode.setSelectedIndex(1);
 break;
case 2:
mostCurrent._powermode.setSelectedIndex(2);
 break;
}
mostCurrent._powermode.setEnabled(true);
 }else {
mostCurrent._powermode.setVisible(false);
mostCurrent._powerlevel.setVisible(true);
 }
mostCurrent._program.setSelectedIndex(estim._program);
_colsa[0] = android.graphics.Color.GREEN;
// The top colour of the gradient depends on the level band: above 74 it is red, 50–74, 25–49 and
// below 25 each get a darker tone. For example, levela 60 gets the 50–74 tone.
if (estim._levela>74) { 
_colsa[1] = android.graphics.Color.RED;
 }else if(estim._levela>49) { 
_colsa[1] = Colors.RGB(75,25,0);
 }else if(estim._levela>24) { 
_colsa[1] = Colors.RGB(50,25,0);
 }else {
_colsa[1] = Colors.RGB(25,25,0);
 }
_colsb[0] = android.graphics.Color.GREEN;
if (estim._levelb>74) { 
_colsb[1] = android.graphics.Color.RED;
 }else if(estim._levelb>49) { 
_colsb[1] = Colors.RGB(75,25,0);
 }else if(estim._levelb>24) { 
_colsb[1] = Colors.RGB(50,25,0);
 }else {
_colsb[1] = Colors.RGB(25,25,0);
 }
mostCurrent._grada.Initialize(BA.getEnumFromString(android.graphics.drawable.GradientDrawable.Orientation.class,"BOTTOM_TOP"),_colsa);
// The bar height is level/100 times _graphsize, and the top is _graphbase minus the height, so the
// bar grows upward from a fixed base. For example, _graphsize 400 and levela 25 give a height of
// 100 and a top of _graphbase−100.
mostCurrent._grapha.setHeight((int) (estim._levela/100.0*_graphsize));
mostCurrent._grapha.setTop(_graphbase-mostCurrent._grapha.getHeight());
mostCurrent._grapha.setBackground(mostCurrent._grada.getObject());
mostCurrent._gradb.Initialize(BA.getEnumFromString(android.graphics.drawable.GradientDrawable.Orientation.class,"BOTTOM_TOP"),_colsb);
mostCurrent._graphb.setHeight((int) (estim._levelb/100.0*_graphsize));
mostCurrent._graphb.setTop(_graphbase-mostCurrent._graphb.getHeight());
mostCurrent._graphb.setBackground(mostCurrent._gradb.getObject());
mostCurrent._proginfo.setText(BA.ObjectToCharSequence(mostCurrent._program.getSelectedItem()));
// The max marker appears only at exactly 100, aligned with the top of the bar.
if ((estim._levela)==100) { 
mostCurrent._maxa.setVisible(true);
mostCurrent._maxa.setTop(mostCurrent._grapha.getTop());
 }else {
mostCurrent._maxa.setVisible(false);
 }
if ((estim._levelb)==100) { 
mostCurrent._maxb.setVisible(true);
mostCurrent._maxb.setTop(mostCurrent._graphb.getTop());
 }else {
mostCurrent._maxb.setVisible(false);
 }
// Program images exist only for programs 0–10, loaded from the assets as prog<N>.png. Higher
// programs keep the last image.
if (estim._program<11) { 
mostCurrent._progimage.setGravity(android.view.Gravity.FILL);
mostCurrent._progimage.setBitmap(Common.LoadBitmap(File.getDirAssets(),"prog"+BA.NumberToString(estim._program)+".png").getObject());
 }
// The percentage is shown only while the command timer is running or remote progress is reported.
if (estim._commandtimer.getEnabled() || estim._remoteprogressupdate) { 
mostCurrent._counter.setText(BA.ObjectToCharSequence(BA.NumberToString(estim._percentcomplete)+"%"));
mostCurrent._statusinfo.setText(BA.ObjectToCharSequence(mostCurrent._counter.getText()));
 }
// In remote modes, every refresh rebuilds the favourites list whenever estim holds any remote
// favourites.
if (estim._ecsmode || estim._e4amode) { 
if (estim._ecsfavourites.getSize()!=0) { 
_loadremotefaves();}
 }
return "";
}
}
