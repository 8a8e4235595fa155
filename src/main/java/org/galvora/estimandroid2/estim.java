package org.galvora.estimandroid2;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.NotificationWrapper;
import anywheresoftware.b4a.objects.Serial;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.SocketWrapper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.UsbSerial;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.samples.httputils2.httputils2service;

import com.pritelio.pebble.Constants;
import com.pritelio.pebble.Constants_PebbleAppType;
import com.pritelio.pebble.Constants_PebbleDataType;
import com.pritelio.pebble.PebbleDictionaryWrapper;
import com.pritelio.pebble.PebbleWrapper;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

public class estim extends Service {
	public static class estim_BR extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            BA.LogInfo("** Receiver (estim) OnReceive **");
			Intent in = new Intent(context, estim.class);
			if (intent != null)
				in.putExtra("b4a_internal_intent", intent);
			ServiceHelper.StarterHelper.startServiceFromReceiver (context, in, false, BA.class);
		}

	}
	static estim mostCurrent;
	public static BA processBA;
    private ServiceHelper _service;
	public Common __c = null;
	public httputils2service _httputils2service = null;
	public main _main = null;
	public estimsettings _estimsettings = null;
	public brokerchat _brokerchat = null;
	public statemanager _statemanager = null;
	public listener _listener = null;
	public static int _levela = 0;
	public static int _levelb = 0;
	public static int _levelc = 0;
	public static int _leveld = 0;
	public static int _program = 0;
	public static int _battery = 0;
	public static boolean _highpower = false;
	public static String _firmware = "";
	public static asyncstreamstext _stimstream = null;
	public static asyncstreamstext _brokerstream = null;
	public static boolean _connected = false;
	public static boolean _brokerlinked = false;
	public static UsbSerial _estimusb = null;
	public static SocketWrapper _estimtcp = null;
	public static Serial _estimbt = null;
	public static String _estimhost = "";
	public static int _estimport = 0;
	public static List _ecsfavourites = null;
	public static boolean _ecsmode = false;
	public static boolean _e4amode = false;
	public static boolean _advancedmode = false;
	public static boolean _relaysavailable = false;
	public static List _programso = null;
	public static List _programsn = null;
	public static char _powermode = '\0';
	public static boolean _modernfirmware = false;
	public static String _currentprogram = "";
	public static boolean _sequencerunning = false;
	public static boolean _sequencepaused = false;
	public static estim._nameandmac _btserial = null;
	public static Timer _commandtimer = null;
	public static Timer _durationtimer = null;
	public static int _countdown = 0;
	public static int _rampdown = 0;
	public static int _desta = 0;
	public static int _destb = 0;
	public static boolean _watchdog = false;
	public static List _commandsequence = null;
	public static List _outputqueue = null;
	public static int _totalsteps = 0;
	public static int _percentcomplete = 0;
	public static boolean _remoteprogressupdate = false;
	public static String _brokerhost = "";
	public static int _brokerport = 0;
	public static List _brokerusers = null;
	public static List _brokerprofiles = null;
	public static Map _brokerfriends = null;
	public static String _brokernick = "";
	public static String _autoconnectuser = "";
	public static int _e4alevel = 0;
	public static boolean _sessionending = false;
	public static String _app_uid = "";
	public static PebbleWrapper _pk = null;
	public static Constants _pc = null;
	public static PebbleDictionaryWrapper _pd = null;
	public static Constants_PebbleAppType _pa = null;
	public static Constants_PebbleDataType _pt = null;
	public static int _p_levela = 0;
	public static int _p_levelb = 0;
	public static int _p_levelc = 0;
	public static int _p_leveld = 0;
	public static int _p_mode = 0;
	public static int _p_power = 0;
	public static int _p_abmode = 0;
	public static int _p_error = 0;
	public static int _p_labelc = 0;
	public static int _p_labeld = 0;
	public static boolean _pebbleabtoggle = false;
	public static int _pebblecurrentchannel = 0;
	public static boolean _pebblemodeselect = false;
	public static int _pebblereqmode = 0;
	public static String _pebbledescc = "";
	public static String _pebbledescd = "";
	public static estim._targetsettings _pebblezapback = null;

	public static Class<?> getObject() {
		return estim.class;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mostCurrent = this;
		if (processBA == null) {
			processBA = new BA(this, null, null, "org.galvora.estimandroid2", "org.galvora.estimandroid2.estim");
			if (BA.isShellModeRuntimeCheck(processBA)) {
				processBA.raiseEvent2(null, true, "SHELL", false);
			}
			try {
				Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals").invoke(null, (Object[]) null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			processBA.loadHtSubs(this.getClass());
			ServiceHelper.init();
		}
		_service = new ServiceHelper(this);
		processBA.service = this;
		if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "org.galvora.estimandroid2.estim", processBA, _service, Common.Density);
		}
		if (ServiceHelper.StarterHelper.startFromServiceCreate(processBA, true)) {
			processBA.setActivityPaused(false);
			BA.LogInfo("*** Service (estim) Create ***");
			processBA.raiseEvent(null, "service_create");
		}
		processBA.runHook("oncreate", this, null);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		onStartCommand(intent, 0, 0);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (!ServiceHelper.StarterHelper.onStartCommand(processBA, new Runnable() {
			@Override
			public void run() {
				handleStart(intent);
			}
		})) {
			// the starter service is not ready yet; run create and start once it is
			ServiceHelper.StarterHelper.addWaitForLayout(new Runnable() {
				@Override
				public void run() {
					processBA.setActivityPaused(false);
					BA.LogInfo("** Service (estim) Create **");
					processBA.raiseEvent(null, "service_create");
					handleStart(intent);
					ServiceHelper.StarterHelper.removeWaitForLayout();
				}
			});
		}
		processBA.runHook("onstartcommand", this, new Object[]{intent, flags, startId});
		return android.app.Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	private void handleStart(Intent intent) {
		BA.LogInfo("** Service (estim) Start **");
		Method startEvent = processBA.htSubs.get("service_start");
		if (startEvent != null) {
			if (startEvent.getParameterTypes().length > 0) {
				IntentWrapper iw = ServiceHelper.StarterHelper.handleStartIntent(intent, _service, processBA);
				processBA.raiseEvent(null, "service_start", iw);
			} else {
				processBA.raiseEvent(null, "service_start");
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BA.LogInfo("** Service (estim) Destroy **");
		processBA.raiseEvent(null, "service_destroy");
		processBA.service = null;
		mostCurrent = null;
		processBA.setActivityPaused(true);
		processBA.runHook("ondestroy", this, null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static String  _adjustto(estim._targetsettings _target) throws Exception{
int _deltaa = 0;
int _deltab = 0;
int _l1 = 0;
int _l2 = 0;
int _itervaluea = 0;
int _itervalueb = 0;
int _iter = 0;
estim._nextsetting _newsetting = null;
Common.LogImpl("08781825","Adjust called, final A = "+BA.NumberToString(_target.finalA)+" B = "+BA.NumberToString(_target.finalB),0);
if (_target.mode!=_program) { 
_target.reset = true;
 };
if (_target.powerSetting!=_powermode) { 
_target.reset = true;
 };
if (_target.finalA>100) { 
_target.finalA = (int) (100);};
if (_target.finalA<0) { 
_target.finalA = (int) (0);};
if (_target.finalB>100) { 
_target.finalB = (int) (100);};
if (_target.finalB<0) { 
_target.finalB = (int) (0);};
if (_target.finalC>100) { 
_target.finalC = (int) (100);};
if (_target.finalC<0) { 
_target.finalC = (int) (0);};
if (_target.finalD>100) { 
_target.finalD = (int) (100);};
if (_target.finalD<0) { 
_target.finalD = (int) (0);};
// a reset ramps both channels up from zero
if (_target.reset) { 
_deltaa = _target.finalA;
_deltab = _target.finalB;
_l1 = (int) (0);
_l2 = (int) (0);
_itervaluea = (int) (1);
_itervalueb = (int) (1);
 }else {
_l1 = _levela;
_l2 = _levelb;
if (_target.finalA>=_levela) { 
_deltaa = (int) (_target.finalA-_levela);
_itervaluea = (int) (1);
 }else {
_deltaa = (int) (_levela-_target.finalA);
_itervaluea = (int) (-1);
 };
if (_target.finalB>=_levelb) { 
_deltab = (int) (_target.finalB-_levelb);
_itervalueb = (int) (1);
 }else {
_deltab = (int) (_levelb-_target.finalB);
_itervalueb = (int) (-1);
 };
 };
int _steps = (int) (Common.Max(_deltaa,_deltab));
if (_target.duration<_steps) { 
_target.duration = _steps;};
if (_steps==0) { 
if (true) return ("");
 };
_totalsteps = _steps;
if (_target.powerSetting!=_powermode) { 
if (_target.powerSetting==BA.ObjectToChar("D")) { 
_sendstimcommand("Y");
 }else {
_sendstimcommand(BA.ObjectToString(_target.powerSetting));
 };
 };
if (_target.mode!=_program) { 
_sendstimcommand("M"+BA.NumberToString(_target.mode));};
_sendstimcommand("C"+BA.NumberToString(_target.finalC));
_sendstimcommand("D"+BA.NumberToString(_target.finalD));
_commandtimer.setEnabled(false);
_commandtimer.setInterval((long) (1000*_target.duration/(double)_steps));
_commandsequence.Clear();
for (_iter = 1; _iter <= _steps; _iter++) {
_newsetting = new estim._nextsetting();
_newsetting.valueA = (int) (Common.Floor(_l1+(_itervaluea*_iter)/(double)_steps*_deltaa));
_newsetting.valueB = (int) (Common.Floor(_l2+(_itervalueb*_iter)/(double)_steps*_deltab));
Common.LogImpl("08781919","Adding sequence, A = "+BA.NumberToString(_newsetting.valueA)+" B = "+BA.NumberToString(_newsetting.valueB),0);
_commandsequence.Add((Object)(_newsetting));
 }
_sequencerunning = true;
_sequencepaused = false;
_commandtimer.setEnabled(true);
if (true) return ("");
return "";
}
public static String  _broker_connected(boolean _success) throws Exception{
if (_success) { 
_brokerstream._initialize(processBA,estim.getObject(),"brokerStream",(File.InputStreamWrapper)(AbsObjectWrapper.ConvertToWrapper(new File.InputStreamWrapper(),(java.io.InputStream)(_estimtcp.getInputStream()))),(File.OutputStreamWrapper)(AbsObjectWrapper.ConvertToWrapper(new File.OutputStreamWrapper(),(java.io.OutputStream)(_estimtcp.getOutputStream()))));
Common.ToastMessageShow(BA.ObjectToCharSequence("Logging in to StimBroker"),false);
 }else {
_connected = false;
Common.ToastMessageShow(BA.ObjectToCharSequence("Connection error. Unable to reach StimBroker"),true);
Common.CallSubDelayed(processBA,(Object)(mostCurrent._main.getObject()),"offlineMode");
 };
return "";
}
public static String  _broker_link() throws Exception{
return "";
}
public static String  _brokerstream_newtext(String _t) throws Exception{
BA.IterableList _friendkeys;
int _index;
int _keycount;
String _thisuser = "";
String _profile = "";
if (_t.startsWith(";info")) { 
_brokerstream._write(";register="+mostCurrent._statemanager._getsetting(processBA,"brokerid")+";"+mostCurrent._statemanager._getsetting(processBA,"brokerpin")+";v2;"+mostCurrent._statemanager._getsetting2(processBA,"brokerprofile","I'm using Estim 4 Android")+BA.ObjectToString(Common.Chr((int) (13))));
 }else if(_t.startsWith(";registered:")) { 
_brokerusers.Initialize();
_brokerprofiles.Initialize();
_brokernick = _t.substring((int) (_t.lastIndexOf(";")+6));
mostCurrent._statemanager._setsetting(processBA,"brokernick",_brokernick);
if ((mostCurrent._statemanager._getsetting(processBA,"connectionType")).equals("BROKER")) { 
_autoconnectuser = "";
if ((mostCurrent._main._launchtarget).equals("") == false) { 
_autoconnectuser = mostCurrent._main._launchtarget;
 }else {
_friendkeys = _brokerfriends.Keys();
_index = 0;
_keycount = _friendkeys.getSize();
while (_index < _keycount) {
_thisuser = BA.ObjectToString(_friendkeys.Get(_index));
_index++;
if ((_brokerfriends.Get((Object)(_thisuser))).equals((Object)("auto"))) { 
_autoconnectuser = _thisuser;};
 }
;
 };
if ((_autoconnectuser).equals("")) { 
_brokerstream._write(";users"+BA.ObjectToString(Common.Chr((int) (13))));
 }else {
Common.ToastMessageShow(BA.ObjectToCharSequence("Attempting auto-connect to "+_autoconnectuser),false);
_brokerstream._write(";connect="+_autoconnectuser+BA.ObjectToString(Common.Chr((int) (13))));
 };
 }else {
Common.ToastMessageShow(BA.ObjectToCharSequence("Signed in OK, waiting for connection"),false);
_brokerstream._write(";users"+BA.ObjectToString(Common.Chr((int) (13))));
 };
 }else if(_t.startsWith(";failed:")) { 
Common.CallSubDelayed2(processBA,(Object)(mostCurrent._main.getObject()),"brokerFailed",(Object)(_t.substring((int) (_t.indexOf("=")+1))));
 }else if(_t.startsWith(";user:")) { 
_thisuser = "";
_profile = "";
_thisuser = _t.substring((int) (_t.indexOf(":")+1),_t.indexOf(";",(int) (1)));
_profile = _t.substring((int) (_t.indexOf(";",(int) (1))+1));
// no point listing ourselves
if ((_thisuser).equals(_brokernick) == false) { 
_brokerusers.Add((Object)(_thisuser));
_brokerprofiles.Add((Object)(_profile));
 };
 }else if(_t.startsWith(";total:")) { 
if (_brokerusers.getSize()>0) { 
Common.StartActivity(processBA,(Object)(mostCurrent._brokerchat.getObject()));
 }else {
Common.ToastMessageShow(BA.ObjectToCharSequence("No users signed in to StimBroker"),true);
 };
 }else if(_t.startsWith(";unavailable:")) { 
Common.ProgressDialogHide();
Common.ToastMessageShow(BA.ObjectToCharSequence(_t.substring((int) (_t.indexOf(":")+1))+" is not available"),true);
_connected = false;
Common.CallSubDelayed(processBA,(Object)(mostCurrent._main.getObject()),"offlineQuery");
 }else if(_t.startsWith(";denied")) { 
_connected = false;
Common.ProgressDialogHide();
Common.ToastMessageShow(BA.ObjectToCharSequence("Connection request rejected"),true);
Common.CallSubDelayed(processBA,(Object)(mostCurrent._main.getObject()),"offlineQuery");
 }else if(_t.startsWith(";busy")) { 
_connected = false;
Common.ProgressDialogHide();
Common.ToastMessageShow(BA.ObjectToCharSequence(_t.substring((int) (_t.indexOf(":")+1))+" is busy"),true);
Common.CallSubDelayed(processBA,(Object)(mostCurrent._main.getObject()),"offlineQuery");
 }else if(_t.startsWith(";disconnected")) { 
_ecsmode = false;
_e4amode = false;
_advancedmode = false;
if ((mostCurrent._statemanager._getsetting(processBA,"connectionType")).equals("BROKER")) { 
_connected = false;
Common.CallSubDelayed(processBA,(Object)(mostCurrent._main.getObject()),"brokerLost");
 }else {
Common.ToastMessageShow(BA.ObjectToCharSequence("StimBroker control ended. The other user has signed out or lost their connection"),false);
 };
_brokerlinked = false;
 }else if(_t.startsWith(";connect=")) { 
_thisuser = "";
_profile = "";
_thisuser = _t.substring((int) (_t.indexOf("=")+1),_t.indexOf(";",(int) (1)));
_profile = _t.substring((int) (_t.indexOf(";",(int) (1))+1));
if (_brokerfriends.ContainsKey((Object)(_thisuser))) { 
switch (BA.switchObjectToInt(_brokerfriends.Get((Object)(_thisuser)),"accept","reject")) {
case 0: {
_brokerstream._write(";accept="+_thisuser+BA.ObjectToString(Common.Chr((int) (13))));
Common.ToastMessageShow(BA.ObjectToCharSequence("Accepted connection from "+_thisuser),false);
 break; }
case 1: {
_brokerstream._write(";reject="+_thisuser+BA.ObjectToString(Common.Chr((int) (13))));
 break; }
default: {
Common.CallSubDelayed3(processBA,(Object)(mostCurrent._main.getObject()),"brokerInbound",(Object)(_thisuser),(Object)(_profile));
 break; }
}
;
 }else {
Common.CallSubDelayed3(processBA,(Object)(mostCurrent._main.getObject()),"brokerInbound",(Object)(_thisuser),(Object)(_profile));
 };
 }else if(_t.startsWith(";connected")) { 
Common.ProgressDialogHide();
_connected = true;
_brokerlinked = true;
if ((mostCurrent._statemanager._getsetting(processBA,"connectionType")).equals("BROKER")) { 
_watchdog = false;
 }else {
_doextendedcommand(";system");
 };
 }else if(_t.startsWith(";error:")) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("StimBroker error: "+_t.substring((int) (7))),true);
 }else if(_t.startsWith(";broadcast:")) { 
Common.CallSubDelayed2(processBA,(Object)(mostCurrent._main.getObject()),"popupCustomMsg",(Object)("StimBroker System Message: "+_t.substring((int) (11))));
 }else if(_t.startsWith(";chat=")) { 
Common.CallSubDelayed3(processBA,(Object)(mostCurrent._brokerchat.getObject()),"inboundChat",(Object)(_t.substring((int) (6),_t.indexOf(";",(int) (1)))),(Object)(_t.substring((int) (_t.indexOf(";",(int) (1))+1))));
 }else if (_connected) { 
// not a broker message, so it is data for or from the linked device
if (mostCurrent._statemanager._getsetting(processBA,"connectionType").equals("BROKER")) { 
if (_t.startsWith(";MSG")) { 
_doextendedcommand(_t);
 }else {
_stimstream_newtext(_t);
 };
 }else if(_t.startsWith(";")) { 
_doextendedcommand(_t);
 }else {
_sendstimcommand(_t);
 };
 };
return "";
}
public static String  _cmdtimer_tick() throws Exception{
estim._nextsetting _thissetting = null;
if (_commandsequence.getSize()==0) { 
_sequencerunning = false;
if (_watchdog==false && mostCurrent._listener._serverconnected==false) { 
_commandtimer.setEnabled(false);
 }else {
_sendstimcommand("");
_commandtimer.setInterval((long) (1000));
 };
if (_percentcomplete<100) { 
if ((mostCurrent._listener._serverconnected==false && _brokerlinked && (mostCurrent._statemanager._getsetting(processBA,"listenVia")).equals("BROKER")) || mostCurrent._listener._serverconnected) { 
_sendextresponse(";STATUS:percent=DONE");
 };
 };
_percentcomplete = (int) (100);
if (_sessionending) { 
_sessionending = false;};
 }else {
_thissetting = (estim._nextsetting)(_commandsequence.Get((int) (0)));
Common.LogImpl("08847388","Retrieved sequence A = "+BA.NumberToString(_thissetting.valueA)+" B = "+BA.NumberToString(_thissetting.valueB),0);
_sendstimcommand("A"+BA.NumberToString(_thissetting.valueA));
_sendstimcommand("B"+BA.NumberToString(_thissetting.valueB));
_commandsequence.RemoveAt((int) (0));
_percentcomplete = (int) (Common.Floor(100-((_commandsequence.getSize()*100)/(double)_totalsteps)));
if ((mostCurrent._listener._serverconnected==false && _brokerlinked==false) || (mostCurrent._listener._serverconnected==false && (mostCurrent._statemanager._getsetting(processBA,"listenVia")).equals("BROKER")==false)) { 
 }else {
_sendextresponse(";STATUS:percent="+BA.NumberToString(_percentcomplete));
 };
 };
return "";
}
public static String  _configuretimeout(String _duration) throws Exception{
_countdown = (int) (Double.parseDouble(_duration)*60);
if (mostCurrent._statemanager._getsetting(processBA,"connectionType").equals("USB")==false && _e4amode && _e4alevel>=2) { 
_sendstimcommand(";countdown="+_duration);
 }else {
_rampdown = (int) (30);
_durationtimer.setEnabled(true);
 };
return "";
}
public static String  _doextendedcommand(String _t) throws Exception{
String _cmd = "";
String _arg = "";
String[] _params = null;
estim._targetsettings _target = null;
int _i = 0;
String _timeout = "";
if (_t.contains("=")) { 
_cmd = _t.toLowerCase().substring((int) (1),_t.indexOf("="));
_arg = _t.substring((int) (_t.indexOf("=")+1));
 }else {
_cmd = _t.toLowerCase().substring((int) (1));
 };
Common.LogImpl("09175051","Processing ext command: "+_cmd,0);
switch (BA.switchObjectToInt(_cmd,"aplus","aminus","bplus","bminus","up","down","cplus","cminus","dplus","dminus","system","stop","stopseq","goto","msg","getstatus","getfavs","countdown")) {
case 0: {
_sendstimcommand("A"+BA.NumberToString((_levela+1)));
 break; }
case 1: {
_sendstimcommand("A"+BA.NumberToString((_levela-1)));
 break; }
case 2: {
_sendstimcommand("B"+BA.NumberToString((_levelb+1)));
 break; }
case 3: {
_sendstimcommand("B"+BA.NumberToString((_levelb-1)));
 break; }
case 4: {
_sendstimcommand("A"+BA.NumberToString((_levela+1)));
_sendstimcommand("B"+BA.NumberToString((_levelb+1)));
 break; }
case 5: {
_sendstimcommand("A"+BA.NumberToString((_levela-1)));
_sendstimcommand("B"+BA.NumberToString((_levelb-1)));
 break; }
case 6: {
_sendstimcommand("C"+BA.NumberToString((_levelc+1)));
 break; }
case 7: {
_sendstimcommand("C"+BA.NumberToString((_levelc-1)));
 break; }
case 8: {
_sendstimcommand("D"+BA.NumberToString((_leveld+1)));
 break; }
case 9: {
_sendstimcommand("D"+BA.NumberToString((_leveld-1)));
 break; }
case 10: {
_sendextresponse(";STATUS:type=E4A,"+BA.NumberToString((_e4alevel)));
 break; }
case 11: 
case 12: {
_sendstimcommand("K");
 break; }
case 13: {
// arg is A,B,C,D,duration,mode,power
_params = Regex.Split(",",_arg);
if (_params.length<7 || _params[(int) (6)].length()==0) { 
Common.LogImpl("09175090","BAD GOTO: "+_arg,0);
 break; };
_target = new estim._targetsettings();
_target.finalA = (int) (Double.parseDouble(_params[(int) (0)]));
_target.finalB = (int) (Double.parseDouble(_params[(int) (1)]));
_target.finalC = (int) (Double.parseDouble(_params[(int) (2)]));
_target.finalD = (int) (Double.parseDouble(_params[(int) (3)]));
_target.duration = (int) (Double.parseDouble(_params[(int) (4)]));
_target.mode = (int) (Double.parseDouble(_params[(int) (5)]));
if (_target.mode<0 || (_modernfirmware && _target.mode>=_programsn.getSize()) || (Common.Not(_modernfirmware) && _target.mode>=_programso.getSize())) { 
Common.LogImpl("09175091","BAD GOTO: "+_arg,0);
 break; };
if (_target.duration<0) { 
_target.duration = (int) (0);};
_target.powerSetting = BA.ObjectToChar(_params[(int) (6)]);
_adjustto(_target);
 break; }
case 14: {
Common.CallSubDelayed2(processBA,(Object)(mostCurrent._main.getObject()),"popupCustomMsg",(Object)(_arg));
 break; }
case 15: {
_sendextresponse(";STATUS:type=E4A,"+BA.NumberToString((_e4alevel)));
_sendextresponse(";STATUS:percent="+BA.NumberToString(_percentcomplete));
Common.LogImpl("09175113","sent status",0);
 break; }
case 16: {
Common.LogImpl("09175117","Processing favourites",0);
switch (BA.switchObjectToInt(mostCurrent._main._launch,(int) (3),(int) (4),(int) (5),(int) (6),(int) (7))) {
case 0: {
_timeout = "30";
 break; }
case 1: {
_timeout = "60";
 break; }
case 2: {
_timeout = "180";
 break; }
case 3: {
_timeout = "300";
 break; }
case 4: {
_timeout = "600";
 break; }
default: {
_timeout = "60";
 break; }
}
;
for (_i = 0; _i <= 5; _i++) {
Common.LogImpl("09175134","Fav "+BA.NumberToString(_i)+": "+mostCurrent._main._localfavs[_i],0);
if ((mostCurrent._main._localfavs[_i]).equals("") == false) { 
_params = Regex.Split(",",mostCurrent._main._localfavs[_i]);
Common.LogImpl("09175137","Sending favourite",0);
if (_modernfirmware) { 
_sendextresponse(";FAV:"+BA.ObjectToString(_programsn.Get((int) (Double.parseDouble(_params[(int) (1)]))))+"-"+_params[(int) (0)]+"-A"+_params[(int) (2)]+"-B"+_params[(int) (3)]+","+_timeout+",900,60,"+"1,"+BA.ObjectToString(_programsn.Get((int) (Double.parseDouble(_params[(int) (1)]))))+","+_params[(int) (2)]+","+_params[(int) (3)]+","+_params[(int) (4)]+","+_params[(int) (5)]+","+_params[(int) (0)]);
 }else {
_sendextresponse(";FAV:"+BA.ObjectToString(_programso.Get((int) (Double.parseDouble(_params[(int) (1)]))))+"-"+_params[(int) (0)]+"-A"+_params[(int) (2)]+"-B"+_params[(int) (3)]+","+_timeout+",900,60,"+"1,"+BA.ObjectToString(_programso.Get((int) (Double.parseDouble(_params[(int) (1)]))))+","+_params[(int) (2)]+","+_params[(int) (3)]+","+_params[(int) (4)]+","+_params[(int) (5)]+","+_params[(int) (0)]);
 };
 };
 }
 break; }
case 17: {
if ((_arg).equals("cancel")) { 
_stoptimeout();}
else {
_configuretimeout(_arg);};
_sendextresponse(";INFO:countdown timer updated, value = "+_arg);
 break; }
default:
 break;
}
;
return "";
}
public static String  _dt_tick() throws Exception{
estim._targetsettings _newsetting = null;
_countdown = (int) (_countdown-10);
if (_countdown<=0) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("Ending session"),true);
_durationtimer.setEnabled(false);
_commandsequence.Clear();
// ramp A and B down to zero, keeping everything else
_newsetting = new estim._targetsettings();
_newsetting.duration = _rampdown;
_newsetting.finalA = (int) (0);
_newsetting.finalB = (int) (0);
_newsetting.finalC = _levelc;
_newsetting.finalD = _leveld;
_newsetting.powerSetting = _powermode;
_newsetting.mode = _program;
_sessionending = true;
_adjustto(_newsetting);
 }else {
if (_countdown%60==0 && _countdown!=60) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("Session ends in "+BA.NumberToString((_countdown/(double)60))+" minutes"),false);
 };
if (_countdown<=60) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("Session ends in "+BA.NumberToString(_countdown)+" seconds"),false);
 };
 };
return "";
}
public static String  _esr_connected(boolean _success) throws Exception{
if (_success) { 
_connected = true;
_stimstream._initialize(processBA,getObject(),"stimStream",(File.InputStreamWrapper)(AbsObjectWrapper.ConvertToWrapper(new File.InputStreamWrapper(),(java.io.InputStream)(_estimtcp.getInputStream()))),(File.OutputStreamWrapper)(AbsObjectWrapper.ConvertToWrapper(new File.OutputStreamWrapper(),(java.io.OutputStream)(_estimtcp.getOutputStream()))));
_sendstimcommand(";getstatus");
 }else {
_connected = false;
Common.ToastMessageShow(BA.ObjectToCharSequence("Connection error. Check settings, and ensure remote server is running"),true);
 };
return "";
}
public static String  _estimbt_connected(boolean _success) throws Exception{
if (_success) { 
_stimstream._initialize(processBA,getObject(),"stimStream",(File.InputStreamWrapper)(AbsObjectWrapper.ConvertToWrapper(new File.InputStreamWrapper(),(java.io.InputStream)(_estimbt.getInputStream()))),(File.OutputStreamWrapper)(AbsObjectWrapper.ConvertToWrapper(new File.OutputStreamWrapper(),(java.io.OutputStream)(_estimbt.getOutputStream()))));
_connected = true;
_sendstimcommand("S");
 }else {
_connected = false;
Common.ToastMessageShow(BA.ObjectToCharSequence("Unable to connect via Bluetooth. Check device is in range and turned on"),true);
 };
return "";
}
public static String  _parseresponse(String _t) throws Exception{
String[] _tparts = null;
if (_t.startsWith("?")==false) { 
Common.LogImpl("08585219",_t,0);
_tparts = new String[(int) (0)];
Arrays.fill(_tparts,"");
_tparts = Regex.Split(":",_t);
// 9 fields from older firmware, 13 from newer
switch (BA.switchObjectToInt(_tparts.length,(int) (9),(int) (13))) {
case 0: 
_battery = (int) (((Common.Floor(Double.parseDouble(_tparts[(int) (0)]))-320)*100/(double)422));
_levela = (int) (Common.Floor(Double.parseDouble(_tparts[(int) (1)]))/(double)2);
_levelb = (int) (Common.Floor(Double.parseDouble(_tparts[(int) (2)]))/(double)2);
_levelc = (int) (Common.Floor(Double.parseDouble(_tparts[(int) (3)]))/(double)2);
_leveld = (int) (Common.Floor(Double.parseDouble(_tparts[(int) (4)]))/(double)2);
_program = (int) (Common.Floor(Double.parseDouble(_tparts[(int) (5)])));
_currentprogram = BA.ObjectToString(_programso.Get(_program));
if ((_tparts[(int) (6)]).equals("L")) { 
_highpower = false;}
else {
_highpower = true;};
_firmware = _tparts[(int) (8)];
_modernfirmware = false;
 break;
case 1: 
_battery = (int) (((Common.Floor(Double.parseDouble(_tparts[(int) (0)]))-320)*100/(double)422));
_levela = (int) (Common.Floor(Double.parseDouble(_tparts[(int) (1)]))/(double)2);
_levelb = (int) (Common.Floor(Double.parseDouble(_tparts[(int) (2)]))/(double)2);
_levelc = (int) (Common.Floor(Double.parseDouble(_tparts[(int) (3)]))/(double)2);
_leveld = (int) (Common.Floor(Double.parseDouble(_tparts[(int) (4)]))/(double)2);
_program = (int) (Common.Floor(Double.parseDouble(_tparts[(int) (5)])));
_currentprogram = BA.ObjectToString(_programsn.Get(_program));
_powermode = BA.ObjectToChar(_tparts[(int) (6)]);
_firmware = _tparts[(int) (12)];
_modernfirmware = true;
 break;
default: 
Common.LogImpl("08585264","BAD DATA: "+_t,0);
 break;
}
;
if (mostCurrent._listener._serverconnected) { 
Common.CallSubNew2(processBA,(Object)(mostCurrent._listener.getObject()),"sendResponse",(Object)(_t));};
if ((mostCurrent._statemanager._getsetting(processBA,"enableServer")).equals("yes")) { 
if ((mostCurrent._statemanager._getsetting(processBA,"listenVia")).equals("PEBBLE")) { 
if (_pk.isWatchConnected()) { 
_updatepebbledisplay();};
 };
 };
 };
return "";
}
public static String  _pausesequence(boolean _clear) throws Exception{
_commandtimer.setEnabled(false);
_outputqueue.Clear();
if (_clear) { 
_commandsequence.Clear();
_sequencerunning = false;
 };
_sequencepaused = true;
return "";
}
public static String  _pebble_connected() throws Exception{
Common.ToastMessageShow(BA.ObjectToCharSequence("Watch connected"),true);
return "";
}
public static String  _pebble_disconnected() throws Exception{
String[] _tparts = null;
estim._nextsetting _thissetting = null;
Common.ToastMessageShow(BA.ObjectToCharSequence("Watch connection lost"),true);
if (mostCurrent._statemanager._getsetting2(processBA,"pebbleTether","no").equals("yes")) { 
// apply the first favourite, then stop after five seconds
_tparts = new String[(int) (0)];
Arrays.fill(_tparts,"");
_tparts = Regex.Split(",",mostCurrent._main._localfavs[(int) (0)]);
_sendstimcommand(_tparts[(int) (0)]);
_sendstimcommand("M"+_tparts[(int) (1)]);
_sendstimcommand("C"+_tparts[(int) (4)]);
_sendstimcommand("D"+_tparts[(int) (5)]);
_sendstimcommand("A"+_tparts[(int) (2)]);
_sendstimcommand("B"+_tparts[(int) (3)]);
_commandsequence.Clear();
_thissetting = new estim._nextsetting();
_thissetting.Initialize();
_thissetting.valueA = (int) (0);
_thissetting.valueB = (int) (0);
_commandsequence.Add((Object)(_thissetting));
_commandtimer.setInterval((long) (5000));
_commandtimer.setEnabled(true);
 };
return "";
}
public static String  _pebble_receivedata(int _tid,PebbleDictionaryWrapper _data) throws Exception{
String _cmd = "";
String[] _tparts = null;
_pk.sendAckToPebble(_tid);
_cmd = _data.getString(1);
// blank data from the watch means a refresh
if (_cmd== null) { 
_cmd = "Refresh";};
switch (BA.switchObjectToInt(_cmd,"Up","Fast Up","Down","Fast Down","Stop","Zap On","Zap Off","Toggle","Mode","Select","Refresh")) {
case 0: 
if (_pebblemodeselect) { 
_pebblereqmode = (int) (_pebblereqmode+1);
if ((_modernfirmware && _pebblereqmode==_programsn.getSize()) || (Common.Not(_modernfirmware) && _pebblereqmode==_programso.getSize())) { 
_pebblereqmode = (int) (0);};
_updatepebbledisplay();
 }else {
switch (BA.switchObjectToInt(_pebblecurrentchannel,(int) (0),(int) (1),(int) (2),(int) (3))) {
case 0: 
_levela = (int) (_levela+1);
_sendstimcommand("A"+BA.NumberToString(_levela));
 break;
case 1: 
_levelb = (int) (_levelb+1);
_sendstimcommand("B"+BA.NumberToString(_levelb));
 break;
case 2: 
_levelc = (int) (_levelc+1);
_sendstimcommand("C"+BA.NumberToString(_levelc));
 break;
case 3: 
_leveld = (int) (_leveld+1);
_sendstimcommand("D"+BA.NumberToString(_leveld));
 break;
}
;
 };
 break;
case 1: 
if (_pebblemodeselect) { 
_pebblemodeselect = false;};
switch (BA.switchObjectToInt(_pebblecurrentchannel,(int) (0),(int) (1),(int) (2),(int) (3))) {
case 0: 
_levela = (int) (_levela+5);
_sendstimcommand("A"+BA.NumberToString(_levela));
 break;
case 1: 
_levelb = (int) (_levelb+5);
_sendstimcommand("B"+BA.NumberToString(_levelb));
 break;
case 2: 
_levelc = (int) (_levelc+5);
_sendstimcommand("C"+BA.NumberToString(_levelc));
 break;
case 3: 
_leveld = (int) (_leveld+5);
_sendstimcommand("D"+BA.NumberToString(_leveld));
 break;
}
;
 break;
case 2: 
if (_pebblemodeselect) { 
_pebblereqmode = (int) (_pebblereqmode-1);
if (_pebblereqmode<0) { 
if (_modernfirmware) { 
_pebblereqmode = (int) (_programsn.getSize()-1);}
else {
_pebblereqmode = (int) (_programso.getSize()-1);};
 };
_updatepebbledisplay();
 }else {
switch (BA.switchObjectToInt(_pebblecurrentchannel,(int) (0),(int) (1),(int) (2),(int) (3))) {
case 0: 
_levela = (int) (_levela-1);
_sendstimcommand("A"+BA.NumberToString(_levela));
 break;
case 1: 
_levelb = (int) (_levelb-1);
_sendstimcommand("B"+BA.NumberToString(_levelb));
 break;
case 2: 
_levelc = (int) (_levelc-1);
_sendstimcommand("C"+BA.NumberToString(_levelc));
 break;
case 3: 
_leveld = (int) (_leveld-1);
_sendstimcommand("D"+BA.NumberToString(_leveld));
 break;
}
;
 };
 break;
case 3: 
if (_pebblemodeselect) { 
_pebblemodeselect = false;};
switch (BA.switchObjectToInt(_pebblecurrentchannel,(int) (0),(int) (1),(int) (2),(int) (3))) {
case 0: 
_levela = (int) (_levela-5);
_sendstimcommand("A"+BA.NumberToString(_levela));
 break;
case 1: 
_levelb = (int) (_levelb-5);
_sendstimcommand("B"+BA.NumberToString(_levelb));
 break;
case 2: 
_levelc = (int) (_levelc-5);
_sendstimcommand("C"+BA.NumberToString(_levelc));
 break;
case 3: 
_leveld = (int) (_leveld-5);
_sendstimcommand("D"+BA.NumberToString(_leveld));
 break;
}
;
 break;
case 4: 
if (_ecsmode) { 
_sendstimcommand(";stopseq");}
else {
_sendstimcommand("K");};
if (_pebblemodeselect) { 
_pebblemodeselect = false;
_pebblecurrentchannel = (int) (0);
_pebbleabtoggle = false;
 };
 break;
case 5: 
if (_pebblemodeselect==false) { 
// remember the current settings so Zap Off can restore them
_pebblezapback.Initialize();
_pebblezapback.finalA = _levela;
_pebblezapback.finalB = _levelb;
_pebblezapback.finalC = _levelc;
_pebblezapback.finalD = _leveld;
_pebblezapback.mode = _program;
_pebblezapback.powerSetting = _powermode;
_pebblezapback.reset = true;
_tparts = new String[(int) (0)];
Arrays.fill(_tparts,"");
_tparts = Regex.Split(",",mostCurrent._main._localfavs[(int) (0)]);
_sendstimcommand(_tparts[(int) (0)]);
_sendstimcommand("M"+_tparts[(int) (1)]);
_sendstimcommand("C"+_tparts[(int) (4)]);
_sendstimcommand("D"+_tparts[(int) (5)]);
_sendstimcommand("A"+_tparts[(int) (2)]);
_sendstimcommand("B"+_tparts[(int) (3)]);
 };
 break;
case 6: 
if (_pebblemodeselect==false) { 
_sendstimcommand("K");
if (_pebblezapback.IsInitialized && (mostCurrent._statemanager._getsetting2(processBA,"pebbleRestore","no")).equals("yes")) { 
_adjustto(_pebblezapback);};
 };
 break;
case 7: 
if (_pebblemodeselect) { 
_pebblemodeselect = false;
_pebblecurrentchannel = (int) (0);
_pebbleabtoggle = false;
 }else if(_pebblecurrentchannel>1) { 
_pebblecurrentchannel = (int) (0);
_pebbleabtoggle = false;
 }else {
_pebbleabtoggle = Common.Not(_pebbleabtoggle);
if (_pebbleabtoggle) { 
_pebblecurrentchannel = (int) (1);}
else {
_pebblecurrentchannel = (int) (0);};
 };
_updatepebbledisplay();
 break;
case 8: 
if (_pebblemodeselect==false) { 
_pebblemodeselect = true;
_pebblereqmode = _program;
 }else {
_sendstimcommand("M"+BA.NumberToString(_pebblereqmode));
_pebblemodeselect = false;
_pebbleabtoggle = false;
_pebblecurrentchannel = (int) (0);
 };
_updatepebbledisplay();
 break;
case 9: 
_pebblecurrentchannel = (int) (_pebblecurrentchannel+1);
// programs 2, 9 and 10 have no D setting
if (_pebblecurrentchannel==4 || ((_program==2 || _program==9 || _program==10) && _pebblecurrentchannel==3)) { 
_pebblecurrentchannel = (int) (0);};
_updatepebbledisplay();
 break;
case 10: 
_sendstimcommand("");
_updatepebbledisplay();
 break;
}
;
return "";
}
public static String  _process_globals() throws Exception{
_levela = 0;
_levelb = 0;
_levelc = 0;
_leveld = 0;
_program = 0;
_battery = 0;
_highpower = false;
_firmware = "";
_stimstream = new asyncstreamstext();
_brokerstream = new asyncstreamstext();
_connected = false;
_brokerlinked = false;
_estimusb = new UsbSerial();
_estimtcp = new SocketWrapper();
_estimbt = new Serial();
_estimhost = "";
_estimport = (int) (7846);
_ecsfavourites = new List();
_ecsmode = false;
_e4amode = false;
_advancedmode = false;
_relaysavailable = false;
_programso = new List();
_programsn = new List();
_powermode = '\u0000';
_modernfirmware = false;
_currentprogram = "";
_sequencerunning = false;
_sequencepaused = false;
_btserial = new estim._nameandmac();
_commandtimer = new Timer();
_durationtimer = new Timer();
_countdown = 0;
_rampdown = 0;
_desta = 0;
_destb = 0;
_watchdog = true;
_commandsequence = new List();
_outputqueue = new List();
_totalsteps = 0;
_totalsteps = (int) (0);
_percentcomplete = 0;
_remoteprogressupdate = false;
_brokerhost = "";
_brokerhost = "relay.example";
_brokerport = 0;
_brokerport = (int) (37846);
_brokerusers = new List();
_brokerprofiles = new List();
_brokerfriends = new Map();
_brokernick = "";
_autoconnectuser = "";
_e4alevel = 0;
_e4alevel = (int) (2);
_sessionending = false;
_sessionending = false;
_app_uid = "";
_app_uid = "00000000-0000-0000-0000-000000000000";
_pk = new PebbleWrapper();
_pc = new Constants();
_pd = new PebbleDictionaryWrapper();
_pa = new Constants_PebbleAppType();
_pt = new Constants_PebbleDataType();
_p_levela = 0;
_p_levela = (int) (1);
_p_levelb = 0;
_p_levelb = (int) (2);
_p_levelc = 0;
_p_levelc = (int) (3);
_p_leveld = 0;
_p_leveld = (int) (4);
_p_mode = 0;
_p_mode = (int) (5);
_p_power = 0;
_p_power = (int) (6);
_p_abmode = 0;
_p_abmode = (int) (7);
_p_error = 0;
_p_error = (int) (8);
_p_labelc = 0;
_p_labelc = (int) (9);
_p_labeld = 0;
_p_labeld = (int) (10);
_pebbleabtoggle = false;
_pebblecurrentchannel = 0;
_pebblemodeselect = false;
_pebblereqmode = 0;
_pebbledescc = "";
_pebbledescd = "";
_pebblezapback = new estim._targetsettings();
return "";
}
public static String  _processextcommand(String _t) throws Exception{
String[] _itemarray = null;
int _i = 0;
String _value = "";
// may hold several lines at once
if (_t.contains("\n")) { 
_itemarray = Regex.Split("\n",_t);
for (_i = 0; _i <= _itemarray.length-1; _i++) {
if (_itemarray[_i].startsWith(";FAV:")) { 
_ecsfavourites.Add((Object)(_itemarray[_i].substring((int) (5))));
Common.LogImpl("08716297","Saving favourite",0);
 }else if(_itemarray[_i].startsWith(";STATUS:buildno") || _itemarray[_i].startsWith(";STATUS:type=ECS")) { 
_ecsmode = true;
 }else if(_itemarray[_i].startsWith(";STATUS:type=E4A")) { 
_e4amode = true;
_e4alevel = (int) (Double.parseDouble(_itemarray[_i].substring((int) (17))));
 }else if(_itemarray[_i].startsWith(";STATUS:relays=true")) { 
_relaysavailable = true;
_sendstimcommand(";relay=connect");
 };
 }
 }else if(_t.startsWith(";FAV:")) { 
_ecsfavourites.Add((Object)(_t.substring((int) (5))));
Common.LogImpl("08716312","Saving favourite",0);
 }else if(_t.startsWith(";STATUS:buildno") || _t.startsWith(";STATUS:type=ECS")) { 
_ecsmode = true;
 }else if(_t.startsWith(";STATUS:type=E4A")) { 
_e4amode = true;
_e4alevel = (int) (Double.parseDouble(_t.substring((int) (17))));
 }else if(_t.startsWith(";STATUS:relays=true")) { 
_relaysavailable = true;
_sendstimcommand(";relay=connect");
 }else if(_t.startsWith(";STATUS:percent=")) { 
_value = _t.substring((int) (_t.indexOf("=")+1));
if ((_value).equals("DONE")) { 
_percentcomplete = (int) (100);
_remoteprogressupdate = false;
 }else {
_percentcomplete = (int) (Common.Floor(Double.parseDouble(_value)));
_remoteprogressupdate = true;
 };
 }else if(_t.startsWith(";MSG=")) { 
_value = _t.substring((int) (_t.indexOf("=")+1));
Common.CallSubDelayed2(processBA,(Object)(mostCurrent._main.getObject()),"popupCustomMsg",(Object)(_value));
 };
Common.LogImpl("08716337","Processed extended info "+_t,0);
return "";
}
public static String  _resumesequence() throws Exception{
if (_commandsequence.getSize()>0 || (_watchdog || mostCurrent._listener._serverconnected)) { 
_commandtimer.setEnabled(true);
_sequencepaused = false;
 };
return "";
}
public static String  _sendextresponse(String _t) throws Exception{
if ((mostCurrent._statemanager._getsetting(processBA,"listenVia")).equals("BROKER")) { 
_brokerstream._write(_t+BA.ObjectToString(Common.Chr((int) (13))));
 }else {
Common.CallSubNew2(processBA,(Object)(mostCurrent._listener.getObject()),"sendResponse",(Object)(_t));
 };
return "";
}
public static String  _sendstimcommand(String _t) throws Exception{
if (_stimstream.IsInitialized()==false && _brokerstream.IsInitialized()==false) { 
_commandtimer.setEnabled(false);
Common.ToastMessageShow(BA.ObjectToCharSequence("Not connected; check settings"),true);
Common.CallSubDelayed(processBA,(Object)(mostCurrent._main.getObject()),"offlineMode");
 }else {
// stop commands go out at once and drop anything still queued
if ((_t.equals("K")) || (_t.startsWith(";STOP"))) { 
Common.LogImpl("08192012","Sending "+_t,0);
_t = _t+BA.ObjectToString(Common.Chr((int) (13)));
if (_brokerstream.IsInitialized() && (mostCurrent._statemanager._getsetting(processBA,"connectionType")).equals("BROKER") || _t.startsWith(";")) { 
_t = _t+BA.ObjectToString(Common.Chr((int) (10)));
 };
if (_stimstream.IsInitialized()) { 
_stimstream._write(_t);
 }else if(_brokerlinked) { 
if ((mostCurrent._statemanager._getsetting(processBA,"connectionType")).equals("BROKER")) { 
_brokerstream._write(_t);
 };
 };
_outputqueue.Clear();
if (_sequencerunning) { 
_commandsequence.Clear();};
 }else {
// other commands are queued and sent one per reply from the device
Common.LogImpl("08192029","Queueing "+_t+" size = "+BA.NumberToString(_outputqueue.getSize()),0);
_outputqueue.Add((Object)(_t));
if (_outputqueue.getSize()==1) { 
if (_stimstream.IsInitialized()) { 
_stimstream._write(BA.ObjectToString(Common.Chr((int) (13))));
 }else if(_brokerstream.IsInitialized() && _brokerlinked) { 
_brokerstream._write(BA.ObjectToString(Common.Chr((int) (13)))+BA.ObjectToString(Common.Chr((int) (10))));
 };
 };
 };
 };
return "";
}
public static String  _service_create() throws Exception{
_programso.Initialize2(Common.ArrayToList(new String[]{"Pulse","Bounce","Continuous","A Split","B Split","Wave","Waterfall","Squeeze","Milk","Throb","Thrust","Random","Step","Training"}));
_programsn.Initialize2(Common.ArrayToList(new String[]{"Pulse","Bounce","Continuous","Flo","A Split","B Split","Wave","Waterfall","Squeeze","Milk","Throb","Thrust","Cycle","Twist","Random","Step","Training"}));
_commandtimer.Initialize(processBA,"cmdTimer",(long) (1000));
_commandsequence.Initialize();
_outputqueue.Initialize();
_ecsfavourites.Initialize();
_durationtimer.Initialize(processBA,"dt",(long) (10000));
_durationtimer.setEnabled(false);
_brokerfriends.Initialize();
if (File.Exists(File.getDirInternal(),"brokerusers")) { 
_brokerfriends = File.ReadMap(File.getDirInternal(),"brokerusers");
 };
_pk.Initialize(processBA,"Pebble",_app_uid);
return "";
}
public static String  _service_destroy() throws Exception{
if (_connected) { 
Common.LogImpl("08126467","Closing connection",0);
if (_stimstream.IsInitialized()) { 
_stimstream._close();};
if (_brokerstream.IsInitialized()) { 
_brokerstream._write(";quit"+BA.ObjectToString(Common.Chr((int) (13))));
_brokerstream._close();
 };
switch (BA.switchObjectToInt(mostCurrent._statemanager._getsetting(processBA,"connectionType"),"USB","TCP","BT")) {
case 0: 
_estimusb.Close();
if ((mostCurrent._statemanager._getsetting2(processBA,"enableServer","")).equals("yes")) { 
if ((mostCurrent._statemanager._getsetting(processBA,"listenVia")).equals("PEBBLE")) { 
PebbleWrapper.closeAppOnPebble(_app_uid);
 }else {
Common.StopService(processBA,(Object)(mostCurrent._listener.getObject()));
 };
 };
 break;
case 1: 
_estimtcp.Close();
 break;
case 2: 
_estimbt.Disconnect();
 break;
}
;
_connected = false;
 };
mostCurrent._service.StopForeground((int) (1));
return "";
}
public static String  _service_start(IntentWrapper _startingintent) throws Exception{
NotificationWrapper _thisnotification = null;
if ((mostCurrent._statemanager._getsetting2(processBA,"connectionType","")).equals("")) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("Check your settings; eStim connection has not been configured"),true);
 }else {
try { _ecsmode = false;
_e4amode = false;
_advancedmode = false;
switch (BA.switchObjectToInt(mostCurrent._statemanager._getsetting(processBA,"connectionType"),"USB","TCP","BT","BROKER")) {
case 0: 
Common.LogImpl("08060940","Trying USB",0);
Common.LogImpl("08060941",_estimusb.DeviceInfo((int) (1)),0);
if (_estimusb.UsbPresent((int) (1))==0) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("No USB device found. Please check connection"),true);
 }else if(_estimusb.HasPermission((int) (1))) { 
if (_estimusb.Open(processBA,(int) (9600),(int) (1))==1) { 
_stimstream._initialize(processBA,getObject(),"stimStream",(File.InputStreamWrapper)(AbsObjectWrapper.ConvertToWrapper(new File.InputStreamWrapper(),(java.io.InputStream)(_estimusb.GetInputStream()))),(File.OutputStreamWrapper)(AbsObjectWrapper.ConvertToWrapper(new File.OutputStreamWrapper(),(java.io.OutputStream)(_estimusb.GetOutputStream()))));
_connected = true;
_sendstimcommand("S");
if ((mostCurrent._statemanager._getsetting2(processBA,"enableServer","")).equals("yes")) { 
switch (BA.switchObjectToInt(mostCurrent._statemanager._getsetting(processBA,"listenVia"),"BROKER","PEBBLE")) {
case 0: 
_startbroker();
 break;
case 1: 
if (_pk.isWatchConnected()) { 
_pk.startAppOnPebble(_app_uid);};
 break;
default: 
Common.StartService(processBA,(Object)(mostCurrent._listener.getObject()));
 break;
}
;
 };
 }else {
_connected = false;
Common.ToastMessageShow(BA.ObjectToCharSequence("Error opening USB connection"),true);
 };
 }else {
_estimusb.RequestPermission((int) (1));
 };
 break;
case 1: 
_estimport = (int) (Common.Floor(Double.parseDouble(mostCurrent._statemanager._getsetting2(processBA,"estimport","7846"))));
_estimhost = mostCurrent._statemanager._getsetting2(processBA,"estimhost","");
Common.LogImpl("08060980","Trying TCP: "+_estimhost+":"+BA.NumberToString(_estimport),0);
if ((_estimhost).equals("")) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("No remote host specified. Please check the settings"),true);
 }else {
try { _estimtcp.Initialize("esr");
_estimtcp.Connect(processBA,_estimhost,_estimport,(int) (20000));
 } 
       catch (Exception e) {
			processBA.setLastException(e);
Common.ToastMessageShow(BA.ObjectToCharSequence("Unable to connect. Check the settings, and make sure the remote server is running"),true);
 };
 };
 break;
case 2: 
Common.LogImpl("08060992","Trying BT",0);
if ((mostCurrent._statemanager._getsetting2(processBA,"BTmac","")).equals("") == false) { 
_estimbt.Initialize("eStimBT");
_btserial.Mac = mostCurrent._statemanager._getsetting(processBA,"BTmac");
_btserial.Name = mostCurrent._statemanager._getsetting(processBA,"BTname");
try { _estimbt.Connect(processBA,_btserial.Mac);
 } 
       catch (Exception e) {
			processBA.setLastException(e);
Common.ToastMessageShow(BA.ObjectToCharSequence("Unable to connect. Check the Bluetooth device is in range, and turned on"),true);
_estimbt.Disconnect();
 };
 }else {
Common.ToastMessageShow(BA.ObjectToCharSequence("No Bluetooth device selected. Please check the settings"),true);
 };
 break;
case 3: 
Common.LogImpl("08061008","Trying Broker",0);
_startbroker();
 break;
}
;
// the watchdog only runs for a USB device with the server or watchdog enabled and not listening via Pebble
if ((mostCurrent._statemanager._getsetting(processBA,"enableServer")).equals("yes") == false && (mostCurrent._statemanager._getsetting(processBA,"enableWatchdog")).equals("yes") == false) { 
_watchdog = false;
 }else if((mostCurrent._statemanager._getsetting(processBA,"listenVia")).equals("PEBBLE") == false && (mostCurrent._statemanager._getsetting(processBA,"connectionType")).equals("USB")) { 
_watchdog = true;
 }else {
_watchdog = false;
 };
if (_watchdog) { 
_commandtimer.setEnabled(true);
 }else {
_commandtimer.setEnabled(false);
 };
_commandsequence.Initialize();
_outputqueue.Initialize();
_ecsfavourites.Initialize();
_thisnotification = new NotificationWrapper();
_thisnotification.Initialize();
_thisnotification.setLight(false);
_thisnotification.setSound(false);
_thisnotification.setVibrate(false);
_thisnotification.setOnGoingEvent(true);
_thisnotification.setIcon("notifyicon");
_thisnotification.SetInfoNew(processBA,BA.ObjectToCharSequence("eStim 4 Android"),BA.ObjectToCharSequence("Estim service is running"),mostCurrent._main.getObject());
mostCurrent._service.StartForeground((int) (1),(Notification)(_thisnotification.getObject()));
 } 
       catch (Exception e) {
			processBA.setLastException(e);
Common.ToastMessageShow(BA.ObjectToCharSequence("Unable to connect. Check settings and try again"),true);
 };
 };
return "";
}
public static String  _startbroker() throws Exception{
if ((mostCurrent._statemanager._getsetting(processBA,"brokerid")).equals("")) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("You have not configured StimBroker settings"),true);
 }else {
try { _estimtcp.InitializeSSL("broker",(InputStream)(Common.Null),"");
_estimtcp.Connect(processBA,_brokerhost,_brokerport,(int) (20000));
 } 
       catch (Exception e) {
			processBA.setLastException(e);
Common.ToastMessageShow(BA.ObjectToCharSequence("Unable to contact StimBroker"),true);
 };
 };
return "";
}
public static String  _stimstream_newtext(String _t) throws Exception{
if (_brokerstream.IsInitialized() && _brokerlinked && (mostCurrent._statemanager._getsetting(processBA,"connectionType")).equals("USB")) { 
Common.LogImpl("08257540","Sending stim data to broker",0);
_brokerstream._write(_t+"\n");
 };
if (_t.startsWith(";")) { 
if ((mostCurrent._statemanager._getsetting(processBA,"connectionType")).equals("USB")==false) { 
_watchdog = false;};
if ((_ecsmode==false && _e4amode==false && _advancedmode==false)) { 
_advancedmode = true;
Common.ToastMessageShow(BA.ObjectToCharSequence("Advanced remote detected"),false);
_processextcommand(_t);
Common.CallSubDelayed(processBA,(Object)(mostCurrent._main.getObject()),"ecsInit");
 }else {
_processextcommand(_t);
 };
 }else {
_parseresponse(_t);
 };
if (_outputqueue.getSize()>0) { 
Common.LogImpl("08257563","Sending queued command",0);
if (_stimstream.IsInitialized()) { 
_stimstream._write(BA.ObjectToString(_outputqueue.Get((int) (0)))+BA.ObjectToString(Common.Chr((int) (13))));
 }else {
_brokerstream._write(BA.ObjectToString(_outputqueue.Get((int) (0)))+BA.ObjectToString(Common.Chr((int) (13))));
 };
_outputqueue.RemoveAt((int) (0));
 };
if (Common.IsPaused(processBA,mostCurrent._main.getObject())==false) { 
Common.CallSubNew(processBA,(Object)(mostCurrent._main.getObject()),"updateDisplay");
 };
return "";
}
public static String  _stimstream_terminated() throws Exception{
_service_destroy();
return "";
}
public static String  _stoptimeout() throws Exception{
_durationtimer.setEnabled(false);
return "";
}
public static String  _updatepebbledisplay() throws Exception{
PebbleDictionaryWrapper _mydictionary = null;
if (_pk.isWatchConnected()) { 
_mydictionary = new PebbleDictionaryWrapper();
_mydictionary.Initialize(processBA);
if (_connected) { 
// labels for the C and D settings of the current program
switch (_program) {
case 0: 
case 1: 
case 3: 
case 4: 
case 7: 
case 8: 
_pebbledescc = "Speed";
_pebbledescd = "Feel";
 break;
case 2: 
_pebbledescc = "Speed";
_pebbledescd = "n/a";
 break;
case 5: 
case 6: 
_pebbledescc = "Rate";
_pebbledescd = "Feel";
 break;
case 9: 
case 10: 
_pebbledescc = "Range";
_pebbledescd = "na";
 break;
case 11: 
_pebbledescc = "Random";
_pebbledescd = "Feel";
 break;
case 12: 
case 13: 
_pebbledescc = "Range";
_pebbledescd = "Feel";
 break;
}
;
_mydictionary.addInt8(_p_levela,(byte) (_levela));
_mydictionary.addInt8(_p_levelb,(byte) (_levelb));
_mydictionary.addInt8(_p_levelc,(byte) (_levelc));
_mydictionary.addInt8(_p_leveld,(byte) (_leveld));
_mydictionary.addString(_p_labelc,_pebbledescc);
_mydictionary.addString(_p_labeld,_pebbledescd);
if (_pebblemodeselect==false) { 
if (_modernfirmware) { 
_mydictionary.addString(_p_mode,BA.ObjectToString(_programsn.Get(_program)));
 }else {
_mydictionary.addString(_p_mode,BA.ObjectToString(_programso.Get(_program)));
 };
 }else {
if (_modernfirmware) { 
_mydictionary.addString(_p_mode,">> "+BA.ObjectToString(_programsn.Get(_pebblereqmode)));
 }else {
_mydictionary.addString(_p_mode,">> "+BA.ObjectToString(_programso.Get(_pebblereqmode)));
 };
 };
_mydictionary.addInt8(_p_abmode,(byte) (_pebblecurrentchannel));
 }else {
_mydictionary.addString(_p_error,"Estim offline");
 };
_pk.sendDataToPebble(_app_uid,_mydictionary.getObject());
Common.LogImpl("09633854","Data sent to pebble, size "+BA.NumberToString(_mydictionary.size()),0);
Common.LogImpl("09633855",_mydictionary.toJsonString(),0);
 };
return "";
}

	public static class _nextsetting {
		public boolean IsInitialized;
		public int valueA;
		public int valueB;

		public void Initialize() {
			IsInitialized = true;
			valueA = 0;
			valueB = 0;
		}

		@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}
	}

	public static class _targetsettings {
		public boolean IsInitialized;
		public int duration;
		public int finalA;
		public int finalB;
		public int finalC;
		public int finalD;
		public int mode;
		public char powerSetting;
		public boolean reset;

		public void Initialize() {
			IsInitialized = true;
			finalA = 0;
			finalB = 0;
			finalC = 0;
			finalD = 0;
			mode = 0;
			powerSetting = '\0';
			reset = false;
			duration = 0;
		}

		@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}
	}

	public static class _nameandmac {
		public boolean IsInitialized;
		public String Mac;
		public String Name;

		public void Initialize() {
			IsInitialized = true;
			Name = "";
			Mac = "";
		}

		@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}
	}
}
