/*
 * Shows the state of paired Bluetooth tag devices and raises sound, vibration and torch-strobe
 * alarms when a link is lost, when a device asks to be found, or when its signal leaves the chosen
 * range. BluetoothClass reports events through the callbacks ConnectState, getRssi, getrssi,
 * getEle and sendData. These update the main panel and the row lists of BluetoothFragment, which
 * sits in the sliding left menu. Settings in the "setting" preferences decide which alarms run and
 * which location service records a loss. A shared Handler drives delayed replays, reconnect scans
 * and the torch strobe. MediaPlayer completion listeners loop the sounds while the isrepeat flags
 * stay set.
 */
package com.lorvovel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lorvovel.dialog.BluetoothDialog;
import com.lorvovel.entity.Bluetooth;
import com.lorvovel.entity.TipHelp;
import com.lorvovel.helper.GpsDB;
import com.lorvovel.method.BluetoothSQLiteClass;
import com.lorvovel.sdk.BluetoothClass;
import com.lorvovel.sdk.Feedback;
import com.lorvovel.url.NetUrl;
import com.lorvovel.util.NetWorkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity
        implements SlidingMenu.OnOpenListener, SlidingMenu.OnCloseListener, Feedback.Feedbackible, View.OnClickListener, BluetoothClass.BluetoothConnectible, BluetoothFragment.onCloseBluetoothFragment, GoogleMapFragment.LostAddress {

    public TextView tv_map_model;
    public TextView tv_paizhao_model;
    private RelativeLayout rl_map_model;
    private RelativeLayout rl_paizhao_model;
    private TextView tv_bluetooth_state;

    /**
     * Label views whose texts are reloaded from string resources on every onResume, so a language
     * change shows up on return to this screen.
     */
    public TextView tv_state1;
    public TextView tv_sendActive;
    public TextView tv_dis1;
    public TextView tv_rssi1;
    public TextView tv_electricity1;

    /**
     * Set in onCreate before any helper is built, so callbacks reached through getInstance see
     * this activity; getInstance returns null until the first onCreate has run.
     */
    private static MainActivity mainActivity;
    public static MainActivity getInstance() {
        return mainActivity;
    }

    /**
     * Assigned only in onResume, so every runnable, listener and callback that reads a setting
     * relies on onResume having run at least once before it fires.
     */
    private SharedPreferences sp;
    private Camera camera;
    Display display;
    BluetoothFragment bluetoothFragment;
    BluetoothDialog bluetoothDialog;
    Bluetooth bluetooth;
    public TextView tv_name;
    public TextView tv_baoshi;
    Dialog dialog;
    public TextView tv_dis;
    public TextView tv_state;
    public TextView tv_rssi;
    public TextView tv_bangding;
    public TextView tv_search;
    public TextView tv_bluetooth;
    public Button bt_tubiao;
    /**
     * While true, the completion listener of player replays the loss alarm. Clearing it lets the
     * current playback finish without a replay. task_stop, a reconnect and the stop paths that
     * find no active alarm all clear it.
     */
    private boolean isrepeat = false;
    /**
     * Same role as isrepeat, but for player_dis and the distance alarm driven by getrssi.
     */
    private boolean isrepeat_dis = false;
    private boolean isStop = false;
    BluetoothSQLiteClass bluetoothSQLiteClass;
    private BluetoothDevice connectDevice;
    private BluetoothDevice disconnectDevice;

    public List<Integer> rssi_list = new ArrayList<Integer>();

    /**
     * Gate for the activation request. setProcessFlag clears it when a request goes out and
     * TimeThread sets it again 60 seconds later, so tv_sendActive sends at most one request a
     * minute.
     */
    private boolean processFlag = true;
    int i = 0;
    int rssi=0;
    /**
     * Consecutive out-of-range calls counted by getrssi. The middle and far range modes start the
     * distance sound only once this reaches 3.
     */
    int outOfRangeCount=0;
    int inRangeCount=0;

    //震动灯光标志
    boolean isrun = false;
    boolean otherrun = false;

    private boolean isRangeTime=false;
    private String playMusic="search.mp3";

    BluetoothClass bluetoothClass;

    Feedback feedback;
    public MyApplication application;

    //定位
    private String lost_address;
    private BluetoothDevice lost_device;
    private LocationManager manager;
    public String address;
    GeocodeSearch geocoderSearch;

    public Handler handler = new Handler();

    public boolean isStart = true;

    /**
     * Posted 5 seconds after a loss to start the loss alarm with the sound name saved under
     * "name", falling back to alarm_fire.mp3. Later replays come from the completion listener
     * while isrepeat holds.
     */
    private Runnable task = new Runnable() {
        public void run() {
            if (player != null) {
                play(sp.getString("name", "alarm_fire.mp3"));
            }
        }
    };

    /**
     * Starts the distance alarm on player_dis. getrssi removes any pending copy before posting it,
     * so at most one is queued.
     */
    private Runnable task_dis = new Runnable() {
        public void run() {
            if (player_dis != null) {
                play_dis(sp.getString("name", "alarm_fire.mp3"));
            }
        }
    };

    /**
     * Posted 35 seconds after a loss when silent mode is off. It stops further replays but does
     * not cut the sound that is playing.
     */
    private Runnable task_stop = new Runnable() {
        public void run() {
            isrepeat = false;
        }
    };

    /**
     * Restarts the find sound. sendData removes pending copies of it before it starts that sound.
     */
    private Runnable task_seach = new Runnable() {
        public void run() {

            if (player_seach != null) {
                play_seach("connect3.mp3");
            }
        }
    };

    /**
     * timer polls bluetoothClass.getRssi every second and timer_ele reads the battery every hour.
     * A cancelled java.util.Timer cannot take new tasks, so each connect cancels both timers and
     * builds fresh ones.
     */
    public Timer timer = new Timer();
    public Timer timer_ele=new Timer();

    boolean isLong = false;
    boolean isLeftOpen = false;
    boolean isActivity = false;

    /**
     * Devices connected right now. A connect adds the device without duplicates, and a disconnect
     * or a loss removes it; an empty list clears the main panel.
     */
    public List<BluetoothDevice> listConnectedDevice = new ArrayList<BluetoothDevice>();

    /**
     * One player per sound: loss alarm, device find alarm, distance alarm and connect chime. Each
     * play method resets only its own player, so the sounds can overlap each other without sharing
     * a player.
     */
    public MediaPlayer player = null;
    public MediaPlayer player_seach = null;
    public MediaPlayer player_dis = null;
    public MediaPlayer player_connect = null;
    public Animation animation;

    public double longitude=0;
    public double latitude=0;

    private Camera.Parameters parameters = null;

    /**
     * Every device whose link has been lost during this run, each added once.
     */
    private List<BluetoothDevice> lost_list = new ArrayList<BluetoothDevice>();

    private boolean isYanshi = true;

    /**
     * Folder with one avatar image per device, named by its address plus .jpg. onResume checks the
     * file and binding requires it to exist.
     */
    static File fileFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/toux2/");

    /**
     * Camera used only for the torch, shared by the strobe runnables and the stop paths. The
     * helpers below open it lazily. Each path that ends an alarm stops the preview, releases it
     * and sets it to null, so the next helper opens it again.
     */
    private static Camera mCamera = null;

    /**
     * Opens the camera if needed, switches the flash to torch mode and starts the preview so the
     * torch lights.
     */
    private void flashopen(){
        if (mCamera == null) {
            mCamera = Camera.open();
        }
        parameters = mCamera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        mCamera.setParameters(parameters);
        mCamera.startPreview();
    }

    /**
     * Switches the flash off but leaves the preview running and the camera open. Callers that end
     * an alarm stop the preview and release the camera themselves.
     */
    private void flashclose(){
        if (mCamera == null) {
            mCamera = Camera.open();
        }
        parameters = mCamera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
    }

    /**
     * Torch on with autofocus. From API 11 on, a throwaway SurfaceTexture is set as the preview
     * target before startPreview. If setting it throws, the error is printed and startPreview is
     * skipped.
     */
    public void openShanguang() {
        if (mCamera == null) {
            mCamera = Camera.open();
        }
        parameters = mCamera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.setParameters(parameters);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mCamera.setPreviewTexture(new SurfaceTexture(0));
            }
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Torch on, used by startThread. The flash is set only when the system feature list names the
     * camera-flash feature, so a device without a flash gets the camera opened but no torch.
     */
    public void opensg() {
        if(mCamera == null){
            mCamera = Camera.open();
        }
        PackageManager pm = getPackageManager();
        FeatureInfo[] features = pm.getSystemAvailableFeatures();
        for (FeatureInfo f : features) {
            if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) { // 判断设备是否支持闪光灯
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
                mCamera.startPreview();
            }
        }
    }
    /**
     * Torch off for the strobe gap. Like flashclose, it keeps the camera open so the next flash in
     * the loop is quick.
     */
    public void closesg() {
        if(mCamera == null){
            mCamera = Camera.open();
        }
        Camera.Parameters p = mCamera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(p);
    }
    /**
     * Torch strobe loop: on, closeThread switches it off 30 ms later, and it reposts itself every
     * 60 ms, so the main thread never sleeps. It runs until removeCallbacks(startThread) is
     * called, so always remove before posting again or two loops will run.
     */
    public Runnable startThread = new Runnable() {
        public void run() {
            System.out.println("updateThread");
            opensg();
            handler.postDelayed(closeThread, 30);
            handler.postDelayed(startThread, 60);
        }
    };
    /**
     * Switches the torch off between strobe flashes; removeCallbacks(closeThread) drops a pending
     * one.
     */
    public Runnable closeThread = new Runnable() {
        public void run() {
            System.out.println("updateThread");
            closesg();
        }
    };

    /**
     * Keeps rescanning every 13 seconds while any row state in the fragment list is 1 or 0. Once
     * no row has either value it stops rescheduling itself. The loss branch of ConnectState
     * removes it before posting it, so only one chain runs.
     */
    public Runnable runnableReconnect = new Runnable() {
        @Override
        public void run() {
            if (bluetoothFragment.preserveAdapter.getList_state().contains(1) || bluetoothFragment.preserveAdapter.getList_state().contains(0)) {
                handler.postDelayed(this, 13000); //每隔13s执行
                bluetoothClass.searchBluetooth();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.err.println("MainActivity---onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main1);

        // Set before the init calls so that callbacks fired while BluetoothClass and Feedback
        // register already find this instance.
        mainActivity = this;

        WindowManager m = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = m.getDefaultDisplay();

        // Order matters: display must be set first because initSlidingMenu sizes the menu from it.
        // initSlidingMenu creates bluetoothFragment, which initData then registers with.
        initSlidingMenu();
        initView();
        initData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initSlidingMenu() {
        getSlidingMenu().setMode(SlidingMenu.LEFT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // The left menu covers 80 percent of the screen width; on a 1080-pixel-wide display that
        // is (int)(1080*0.8) = 864 pixels.
        getSlidingMenu().setBehindWidth((int)(display.getWidth()*0.8));

        getSlidingMenu().toggle();
        bluetoothFragment = new BluetoothFragment();
        setBehindContentView(R.layout.bluetooth);

        // The fragment goes into the bluetooth1 container of the behind layout, so its adapters
        // exist only after this transaction runs. That is why several callers check
        // preserveAdapter for null.
        getSupportFragmentManager().beginTransaction().replace(R.id.bluetooth1, bluetoothFragment).commit();

        getSlidingMenu().setOnOpenListener(this);
        getSlidingMenu().setOnCloseListener(this);

    }
/**
 * 初始化界面视图,绑定视图控件
 */
    private void initView() {

        tv_bluetooth = (TextView)findViewById(R.id.tv_bluetooth);
        tv_map_model = (TextView)findViewById(R.id.tv_map_model);
        tv_paizhao_model = (TextView)findViewById(R.id.tv_paizhao_model);
        tv_state1=(TextView)findViewById(R.id.tv_state1);
        tv_dis1=(TextView)findViewById(R.id.tv_dis1);
        tv_rssi1 = (TextView)findViewById(R.id.tv_rssi1);
        tv_electricity1=(TextView)findViewById(R.id.tv_electricity1);
        tv_search = (TextView)findViewById(R.id.tv_search);
        tv_bluetooth_state = (TextView)findViewById(R.id.tv_bluetooth_state);
        tv_name = (TextView)findViewById(R.id.tv_name);
        tv_dis = (TextView)findViewById(R.id.tv_dis);
        tv_state = (TextView)findViewById(R.id.tv_state);
        tv_rssi = (TextView)findViewById(R.id.tv_rssi);
        tv_sendActive = (TextView)findViewById(R.id.tv_sendActive);
        iv_electricity = (ImageView) findViewById(R.id.iv_electricity);
        tv_bangding = (TextView) findViewById(R.id.tv_bangding);
        tv_baoshi = (TextView) findViewById(R.id.tv_baoshi);
        rl_map_model = (RelativeLayout)findViewById(R.id.rl_map_model);
        rl_paizhao_model = (RelativeLayout)findViewById(R.id.rl_paizhao_model);
        bt_tubiao = (Button) findViewById(R.id.bt_tubiao);
        bt_tubiao.setOnClickListener(this);
        tv_sendActive.setOnClickListener(this);


        // A long press opens the rename screen with the shown name and the current device MAC. It
        // does nothing without a current device and always returns true, so no click follows.
        tv_name.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BluetoothDevice device = bluetoothClass.getDevice();
                if (device!=null) {
                    Intent intent = new Intent(MainActivity.this, Set_name.class);
                    intent.putExtra("name", tv_name.getText().toString());
                    intent.putExtra("mac", device.getAddress());
                    startActivity(intent);
                }
                return true;
            }
        });



        rl_map_model.setOnClickListener(this);
        rl_paizhao_model.setOnClickListener(this);
        tv_baoshi.setOnClickListener(this);
        tv_bangding.setOnClickListener(this);

    }

    /**
     * Restarts player on an asset. Pause, stop and reset clear the old source so setDataSource is
     * allowed, and the asset descriptor is closed once the player holds it. Any failure, including
     * a missing asset or a null player, is swallowed and nothing plays.
     */
    public void play(String pat) {
        try {
            player.pause();
            player.stop();
            player.reset();
            AssetFileDescriptor afd = getAssets().openFd(pat);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
            player.start();
            player.seekTo(0);
        } catch (Exception e) {

        }
    }

    /**
     * Same sequence for the find sound. Its completion listener calls this again each time, so the
     * sound loops until player_seach is stopped and reset.
     */
    public void play_seach(String pat) {
        Log.e("play_seach","play_seach");
        try {
            player_seach.pause();
            player_seach.stop();
            player_seach.reset();
            AssetFileDescriptor afd = getAssets().openFd(pat);

            player_seach.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player_seach.prepare();
            player_seach.start();
            player_seach.seekTo(0);

        }catch ( Exception e){

        }
    }

    /**
     * Same sequence for the distance sound on player_dis. It is replayed from its completion
     * listener only while isrepeat_dis is true.
     */
    public void play_dis(String pat) {
        Log.e("play_seach","play_seach");
        try {
            player_dis.pause();
            player_dis.stop();
            player_dis.reset();
            AssetFileDescriptor afd = getAssets().openFd(pat);

            player_dis.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player_dis.prepare();
            player_dis.start();
            player_dis.seekTo(0);

        }catch ( Exception e){

        }
    }

    /**
     * Plays the connect chime once. Its player has no completion listener, so the chime never
     * repeats.
     */
    public void play_connect(String pat) {
        try {
            player_connect.pause();
            player_connect.stop();
            player_connect.reset();
            AssetFileDescriptor afd = getAssets().openFd(pat);

            player_connect.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player_connect.prepare();
            player_connect.start();

        }catch ( Exception e){

        }
    }

    private void initData() {

        // The players and listeners are built here, after initSlidingMenu, so any play call or
        // ConnectState callback depends on onCreate having finished.
        bluetoothDialog = new BluetoothDialog(this);

        application = MyApplication.getInstance();
        bluetoothFragment.setonCloseBluetoothFragment(this);
        bluetoothSQLiteClass = new BluetoothSQLiteClass(this);
        // This activity registers as the listener of BluetoothClass and of the Feedback singleton,
        // so all device events arrive through the callbacks below.
        bluetoothClass = BluetoothClass.Initialize(this);
        bluetoothClass.setBluetoothConnectible(this);
        feedback = Feedback.getInstance();
        feedback.setFeedbackible(this);
        player = new MediaPlayer();
        player_seach = new MediaPlayer();
        player_connect = new MediaPlayer();
        player_dis = new MediaPlayer();


        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                // Replays the saved alarm only while isrepeat holds, which turns a single play
                // into a loop that task_stop or a reconnect can end.
                if (isrepeat) {
                    play(sp.getString("name", "alarm_fire.mp3"));
                }

            }
        });

        player_seach.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // No flag is checked here, so the find sound loops until some path stops and
                // resets player_seach, since a stopped player reports no completion.
                play_seach("connect3.mp3");
            }
        });

        player_dis.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isrepeat_dis) {
                    play_dis(sp.getString("name", "alarm_fire.mp3"));
                }
            }
        });

        if (bluetoothClass.isBluetoothOpen()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 100);
        }
    }

    @Override
    protected void onStart() {
        System.out.println("MainActivity---onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        System.out.println("MainActivity---onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Labels are set on every resume, not once, so they pick up the current language after a
        // locale change.
        tv_bluetooth.setText(R.string.bluetooth);
        tv_map_model.setText(R.string.map_mode);
        tv_paizhao_model.setText(R.string.camera_mode);
        tv_state1.setText(R.string.status);
        tv_rssi1.setText(R.string.rssi);
        tv_dis1.setText(R.string.dis);
        tv_electricity1.setText(R.string.Battery);

        // Reloads the settings, including changes made on the settings screen. Everything later in
        // this method and every later callback reads this object.
        sp = getSharedPreferences("setting", MODE_PRIVATE);
        // Once the account is marked activated, the activate label stops taking clicks; otherwise
        // onClick decides whether to send a request.
        if (sp.getString("isactivated", "no").equals("yes")) {
            tv_sendActive.setText(R.string.activated);
            tv_sendActive.setClickable(false);
        } else {
            tv_sendActive.setText(R.string.activate_account);
        }
        tv_search.setText(R.string.search);

        // With a current device, the panel shows its connection state and its stored name plus
        // bind and lost labels. Without one, both labels fall back to their unbound and
        // not-missing texts.
        BluetoothDevice current_device = bluetoothClass.getDevice();
        if (current_device!=null) {
            if (bluetoothClass.getBluetoothConnectedState() == 1) {
                tv_state.setText(R.string.connect);
            } else {

                tv_state.setText(R.string.disconnect);

            }
            // onClick later compares the bind and lost label texts to resource strings to choose
            // which request to send, so the texts set here decide what a tap does.
            Bluetooth bluetooth = bluetoothSQLiteClass.SelectBluetooth(bluetoothClass.getDevice().getAddress());
            if (bluetooth!=null) {

                File jpgFile = new File(fileFolder, bluetooth.getAddress() + ".jpg");
                Log.e("bluetooth", bluetooth.getAddress() + "---" + jpgFile.exists());
                tv_name.setText(bluetooth.getName());
                String  isBind = bluetooth.getIsBind();
                String isLost = bluetooth.getIsLost();
                if (isBind.equals("yes")) {
                    tv_bangding.setText(R.string.relieve_bound);
                } else {
                    tv_bangding.setText(R.string.unbound);
                }
                if (isLost.equals("yes")) {
                    tv_baoshi.setText(R.string.relieve_missing);
                } else {
                    tv_baoshi.setText(R.string.not_missing);
                }

            }
        } else {
            tv_bangding.setText(R.string.unbound);
            tv_baoshi.setText(R.string.not_missing);
        }

        // Platform network location is registered only when the map setting is not "gaode", and
        // only once because manager stays set afterwards. Updates come at most every second or
        // every 5 metres and fill latitude and longitude for the loss handling. Exceptions, for
        // example a missing permission, are swallowed and leave manager set.
        if (!((sp.getString("map", "google").equals("gaode")))) {
            if (manager==null) {
                manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                try {
                    manager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 1000, 5, new LocationListener() {
                                @Override
                                public void onStatusChanged(String provider, int status, Bundle extras) {

                                }

                                @Override
                                public void onProviderEnabled(String provider) {

                                }

                                @Override
                                public void onProviderDisabled(String provider) {

                                }

                                @Override
                                public void onLocationChanged(Location location) {
                                    latitude = location.getLatitude();
                                    longitude = location.getLongitude();
                                    Log.e("MainActivity_onLocationChanged", latitude + "--" + longitude);


                                }
                            });
                } catch (Exception e) {
                }
            }

        }

        System.err.println("MainActivity---onResume");

        // With the adapter off, the blocking dialog asks to enable it; declining it finishes the
        // activity.
        if (!bluetoothClass.isBluetoothOpen()) {
            tv_bluetooth_state.setText(R.string.not_enabled);
            displayOpenBluetooth();
        }

        if(bluetoothClass.isBluetoothOpen()){
            tv_bluetooth_state.setText(R.string.enabled) ;
        } else {
            tv_bluetooth_state.setText(R.string.not_enabled) ;
        }
        super.onResume();
    }

    /**
     * True only when there is an active network and it is Wi-Fi. With the silent setting sb_jinyin
     * at "true", sounds, vibration and torch are only raised when this is false.
     */
    private static boolean isWifi(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;

    }

    /**
     * Handles connection events by numeric state. States 0, 1, 3 and 4 have branches and any other
     * value is ignored. Each branch also keeps the row state and alarm flags in the fragment
     * adapter in step with listConnectedDevice.
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public void ConnectState(int state, BluetoothDevice device) {

        Log.e("iscon", state + "--" + isStart);
        switch (state) {

            // Plain disconnect: the device leaves the connected list, and the panel is blanked
            // only when no other device remains connected. Its row, if listed, gets state 1.
            case 0:

                listConnectedDevice.remove(device);
                System.out.println(listConnectedDevice.size());

                if (listConnectedDevice.size() == 0) {
                    tv_state.setText(R.string.disconnect);
                    iv_electricity.setVisibility(View.INVISIBLE);
                    tv_rssi.setText("--");
                    tv_dis.setText("--");
                }

                int id1 = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(device);
                if(id1!=-1){
                    bluetoothFragment.preserveAdapter.setState(1, id1, 0);
                }
                System.out.println(device.getName() + "断开连接");
                break;

            // Connect: any running alarm is stopped, the device becomes current, an unknown device
            // gets a stored record, polling timers restart and the chime plays.
            case 1:
                isStart = true;
                isrun = false;
                connectDevice = device;

                // Cancels the pending task_stop, since a reconnect already ends the loss alarm.
                handler.removeCallbacks(task_stop);
                bt_tubiao.clearAnimation();
                // The strobe loop and any pending off-step are removed before the torch goes off;
                // otherwise the next startThread run would light it again.
                if (sp.getString("set_light", "false").equals("true")) {
                    handler.removeCallbacks(startThread);
                    handler.removeCallbacks(closeThread);
                    flashclose();

                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;

                }

                if (sp.getString("set_vibrate", "false").equals("true")) {
                    TipHelp.stop();
                }
                // Unless the fragment reports isPrees, scanning is stopped and started again one
                // second later, so other saved devices keep being found.
                if(!bluetoothFragment.isPrees) {
                    bluetoothClass.stopSearchBluetooth();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bluetoothClass.searchBluetooth();
                        }
                    }, 1000);
                }

                tv_state.setText(R.string.connect);
                if (!listConnectedDevice.contains(device)) {
                    listConnectedDevice.add(device);
                }

                //设置当前设备
                if (bluetoothFragment.preserveAdapter != null) {
                    // The row gets alarm flag 0 and becomes the adapter current device, and
                    // BluetoothClass is told the same device for later reads and writes.
                    int currentDevice = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(device);
                    if (currentDevice != -1) {
                        bluetoothFragment.preserveAdapter.setAm(0, currentDevice);
                        bluetoothFragment.preserveAdapter.setCurrentDevice(currentDevice);
                    }

                    bluetoothClass.setDevice(device);
                }

                bluetooth = bluetoothSQLiteClass.SelectBluetooth(device.getAddress());

                // First connect of an unknown device: a row with state 3 is added, and a record
                // with bind and lost both "no" is stored. A default avatar is written as
                // address.jpg in the avatar folder.
                if (bluetooth==null) {
                    bluetoothFragment.preserveAdapter.add(device, 3,0);
                    bluetoothFragment.lv_bluetooth_preserve.setVisibility(View.VISIBLE);
                    bluetooth = new Bluetooth();
                    bluetooth.setName(device.getName());
                    bluetooth.setAddress(device.getAddress());
                    bluetooth.setToux(Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/toux2/"+device.getAddress()+".jpg");
                    bluetooth.setIsBind("no");
                    bluetooth.setIsLost("no");

                    tv_bangding.setText(getResources().getString(R.string.unbound));
                    tv_baoshi.setText(getResources().getString(R.string.not_missing));

                    bluetoothSQLiteClass.InsertBluetooth(bluetooth);
                    tv_name.setText(device.getName());
                    byte[] avatar = bluetoothFragment.drawableToSd(R.drawable.preserve_device);
                    try {
                        bluetoothFragment.saveToSDCard1(avatar,bluetooth.getAddress());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                else {

                    // Known device: its row gets state 3 and the panel labels come from the stored
                    // bind and lost values.
                    int id = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(device);
                    bluetoothFragment.preserveAdapter.setState(3, id,0);

                    tv_name.setText(bluetooth.getName());

                    if(bluetooth.getIsBind().equals("yes")){
                        tv_bangding.setText(getResources().getString(R.string.relieve_bound));
                    }else {
                        tv_bangding.setText(getResources().getString(R.string.unbound));
                    }

                    if(bluetooth.getIsLost().equals("yes")){
                        tv_baoshi.setText(getResources().getString(R.string.relieve_missing));
                    }else{
                        tv_baoshi.setText(getResources().getString(R.string.not_missing));
                    }

                }

                int postion = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(device);
                bluetoothFragment.preserveAdapter.setCurrentDevice(postion);
                Bluetooth bluetooth = bluetoothSQLiteClass.SelectBluetooth(device.getAddress());

                Log.e("postion", postion + "---" + bluetooth);
                Log.e("STATE_CONNECTED", postion + "---" + sp.getString("set_open", "true"));

                // A cancelled Timer cannot be reused, so a new one is made. RSSI is first polled
                // after 50 ms and then every 1000 ms.
                if (timer != null) {
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            bluetoothClass.getRssi();

                        }
                    }, 50, 1000);
                } else {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            bluetoothClass.getRssi();

                        }
                    }, 50, 1000);
                }
                // Battery is read 30 ms after the connect and then every 1000*60*60 = 3,600,000
                // ms, one hour, at a fixed rate.
                if(timer_ele!=null){
                    timer_ele.cancel();
                    timer_ele=new Timer();
                    timer_ele.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            bluetoothClass.readEle();
                        }
                    },30,1000*60*60);
                }else {
                    timer_ele=new Timer();
                    timer_ele.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            bluetoothClass.readEle();
                        }
                    },30,1000*60*60);
                }

                Log.e("ConnectState", rssi + "");

                isRangeTime = false;
                // The chime plays when set_open is "true" and either silent mode is off or the
                // phone is not on Wi-Fi. Removing task cancels a loss alarm that has not started
                // yet.
                if (sp.getString("set_open", "true").equals("true")) {
                    handler.removeCallbacks(task);
                    if(sp.getString("sb_jinyin", "false").equals("false")) {
                        play_connect("link.mp3");
                    }else {
                        if(!isWifi(mainActivity)){
                            play_connect("link.mp3");
                        }
                    }
                }
                isrepeat = false;
                System.out.println(listConnectedDevice.size());
                if(listConnectedDevice.size()>1){
                    bluetoothClass.isConnectedAll();
                }
                System.out.println(device.getName()+"连接成功");

                // Closing the menu brings the main panel forward, and onClose then runs its own
                // refresh.
                getSlidingMenu().showContent();
                break;

            // Failed connect: a listed device row gets state 1 and the panel shows disconnected.
            // An unlisted device only gets a toast.
            case 4:

                int id = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(device);
                Log.e("STATE_CONNECTION_FAILED", id+"");
                if(id!=-1) {
                    bluetoothFragment.preserveAdapter.setState(1, id, 0);
                    tv_state.setText(R.string.disconnect);
                }else {
                    Toast.makeText(this,R.string.disconnect,Toast.LENGTH_SHORT).show();
                }

                isStart = true;
                break;


            // Link lost: rescanning and the reconnect chain start, the alarms chosen in settings
            // fire, the panel is blanked for the current device, and the last position is looked
            // up and reported.
            case 3:
                isStart = true;

                Log.e("STATE_LOSE_CONNECTION", device.getName() + "--" + device.getAddress());


                // For a listed device, scanning restarts at once and the 13-second reconnect chain
                // is restarted. isrepeat is set so the alarm loops once it starts.
                id = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(device);
                if(id!=-1) {
                    bluetoothFragment.isIncrease=false;
                    bluetoothClass.searchBluetooth();
                    handler.removeCallbacks(runnableReconnect);
                    handler.postDelayed(runnableReconnect, 13000);
                    isrepeat=true;
                }else {
                    Toast.makeText(this,R.string.disconnect,Toast.LENGTH_SHORT).show();
                }
                if (!lost_list.contains(device)) {
                    lost_list.add(device);
                }
                // Alarms fire only when set_connected is "true", and only for listed devices; with
                // it off, isrepeat is cleared so nothing loops.
                if (sp.getString("set_connected", "true").equals("true")) {
                    isRangeTime = true;
                    if (player_seach != null && player_seach.isPlaying()) {
                        player_seach.stop();
                    }
                    id = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(device);

                    Log.e("STATE_LOSE_CONNECTION", sp.getString("sb_jinyin", "false") + "--" + !isWifi(mainActivity) + "--" + id);
                    if (id != -1) {

                        // In silent mode, vibration and strobe run only when the phone is off
                        // Wi-Fi; otherwise they always run. Each flag is read on its own, so
                        // either can run without the other.
                        if (sp.getString("sb_jinyin", "false").equals("true")) {
                            if(!isWifi(mainActivity)) {
                                if (sp.getString("set_vibrate", "false").equals("true")) {
                                    long[] pattern = {500, 500, 500, 500};
                                    TipHelp.Vibrate(mainActivity, pattern, 0);
                                }
                                if (sp.getString("set_light", "false").equals("true")) {
                                    handler.removeCallbacks(startThread);
                                    handler.removeCallbacks(closeThread);

                                    handler.post(startThread);
                                    handler.post(closeThread);
                                }
                            }
                        } else {
                            if (sp.getString("set_vibrate", "false").equals("true")) {
                                long[] pattern = {500, 500, 500, 500};
                                TipHelp.Vibrate(mainActivity, pattern, 0);
                            }
                            if (sp.getString("set_light", "false").equals("true")) {
                                handler.removeCallbacks(startThread);
                                handler.removeCallbacks(closeThread);

                                handler.post(startThread);
                                handler.post(closeThread);
                            }
                        }

                        // The alarm sound starts 5 seconds after the loss. Without silent mode,
                        // task_stop ends the replays at 35 seconds, about 30 seconds of sound. In
                        // silent mode task_stop is not posted, so replays continue until a
                        // reconnect or a manual stop clears isrepeat.
                        if (sp.getString("set_open", "true").equals("true")) {
                            if(sp.getString("sb_jinyin", "false").equals("false")) {
                                handler.postDelayed(task, 5000);
                                handler.removeCallbacks(task_stop);
                                handler.postDelayed(task_stop, 35000);
                            }else{
                                if(!isWifi(mainActivity)) {
                                    handler.postDelayed(task, 5000);
                                }
                            }
                        }

                    }
                } else {
                    isrepeat = false;
                }

                // Once the device is removed and exactly one other stays connected, the
                // all-connected flag in BluetoothClass is cleared.
                listConnectedDevice.remove(device);
                System.err.println("list:" + listConnectedDevice.size() + device.getName());

                id = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(device);
                Log.e("STATE_CONNECTION_FAILED", id+"");
                if (listConnectedDevice.size() == 1 && bluetoothClass.isConnectedAll()) {
                    bluetoothClass.setConnectedAll(false);
                }

                // The panel is blanked and the alarm icon starts flashing only when the lost
                // device is the current one.
                if(device.getName()!=null&&bluetoothClass.getDevice()!=null) {
                    if(bluetoothClass.getDevice().getAddress()!=null) {
                        if (device.getAddress().equals(bluetoothClass.getDevice().getAddress())) {
                            tv_state.setText(R.string.disconnect);
                            iv_electricity.setVisibility(View.INVISIBLE);
                            tv_rssi.setText("--");
                            tv_dis.setText("--");
                            setFlickerAnimation(bt_tubiao);
                        }
                    }
                }

                // Alarm flag 1 marks the row as alarming. The stop paths in onClick and sendData
                // check these flags before silencing the shared sound, torch and vibration.
                int currentDevic = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(device);
                if(currentDevic!=-1){
                    bluetoothFragment.preserveAdapter.setAm(1, currentDevic);
                    bluetoothFragment.preserveAdapter.notifyDataSetChanged();
                }

                id = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(device);
                if(id!=-1) {
                    bluetoothFragment.preserveAdapter.setState(1, id, 0);
                }
                System.out.println(device.getName()+"失去连接");

                // The last known coordinates are saved before any lookup, so a failed lookup still
                // leaves the last position stored.
                sp.edit().putString("longitude",String.valueOf(longitude)).commit();
                sp.edit().putString("latitude",String.valueOf(latitude)).commit();

                final Date date=new Date();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The "gaode" setting uses a one-shot, high-accuracy AMap fix whose result reaches
                // listener later. Any other value uses the platform Geocoder on the coordinates
                // already held.
                if(sp.getString("map","google").equals("gaode")) {
                    AMapLocationClient mlocationClient = new AMapLocationClient(this);
                    AMapLocationClientOption mLocationOption = new AMapLocationClientOption();

                    mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

                    mLocationOption.setOnceLocation(true);

                    mlocationClient.setLocationOption(mLocationOption);

                    mlocationClient.setLocationListener(listener);

                    mlocationClient.startLocation();
                }
                else{
                    try {
                        MapsInitializer.initialize(this);
                    } catch (GooglePlayServicesNotAvailableException e) {
                        Log.e("GooglePlayServicesNotAvailableException", "GooglePlayServicesNotAvailableException");
                        e.printStackTrace();

                    }
                    // The Geocoder path runs only when Google Play services report success. It
                    // reverse-geocodes on this thread and joins every address line of the first
                    // result into lost_address.
                    int isGooglePlay = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.getInstance());
                    if (isGooglePlay == ConnectionResult.SUCCESS) {
                        Geocoder geocoder =new Geocoder(MainActivity.getInstance());
                        try {
                            List<Address> list =geocoder.getFromLocation(latitude,longitude,1);
                            StringBuilder stringBuilder = new StringBuilder();
                            if(list.size()>0) {
                                Address address =list.get(0);
                                for(int i=0;i <= address.getMaxAddressLineIndex(); i++) {
                                    stringBuilder.append(address.getAddressLine(i));
                                }

                                lost_address =stringBuilder.toString();
                                Log.e("geocoder", stringBuilder.toString());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The report is sent only when the map setting is exactly "google", so a
                        // third value looks up the address but sends nothing.
                        if (sp.getString("map", "google").equals("google")) {

                            try {
                                if (longitude == 0 && latitude == 0) {
                                    // Both coordinates at 0 means no fix has arrived. This break
                                    // leaves the whole switch, so lost_device is not updated for
                                    // this loss.
                                    break;
                                } else {

                                    sp.edit().putString("longitude", String.valueOf(longitude)).commit();
                                    sp.edit().putString("latitude", String.valueOf(latitude)).commit();
                                    sp.edit().putString("lost_address", lost_address).commit();
                                    bluetoothFragment.sendLostInfo(bluetoothFragment.macToNumber(device.getAddress()), lost_address,
                                            String.valueOf(longitude), String.valueOf(latitude), format.format(date), sp.getString("uid", "-1"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Read by the AMap listener to find which device the fix belongs to.
                lost_device = device;
                break;
        }

    }

    /*
     * 根据经纬度异步查询地址
     */
    public void getAddress(LatLonPoint latLonPoint){
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * Receives the one-shot AMap fix started in the loss branch. A fix without error and with
     * coordinates other than (0, 0) is stored in GpsDB, copied into the settings, and reported
     * through the fragment together with the lost device's stored name.
     */
    AMapLocationListener listener = new AMapLocationListener() {

        @Override
        @SuppressLint("SimpleDateFormat")
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                if (amapLocation != null
                        && amapLocation.getErrorCode() == 0) {

                    address = amapLocation.getAddress();

                    longitude=amapLocation.getLongitude();

                    latitude=amapLocation.getLatitude();

                    final Date date=new Date();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        // A fix at exactly (0, 0) counts as no position, and nothing is stored or
                        // sent.
                        if(longitude==0&&latitude==0){
                            return;
                        }else {
                            // Relies on lost_device, which the loss branch sets once it has
                            // started the location request. A missing record throws inside the
                            // try, and the exception is only printed.
                            Bluetooth bluetooth = bluetoothFragment.bluetoothSQLiteClass.SelectBluetooth(lost_device.getAddress());
                            GpsDB.add(MainActivity.this,bluetooth.getName(),address,format.format(date),String.valueOf(longitude)+","+String.valueOf(latitude));
                            sp.edit().putString("longitude", String.valueOf(longitude)).commit();
                            sp.edit().putString("latitude", String.valueOf(latitude)).commit();
                            sp.edit().putString("deviceName", bluetooth.getName()).commit();
                            sp.edit().putString("lost_address", address).commit();
                            sp.edit().putString("time", format.format(date)).commit();

                            bluetoothFragment.sendLostInfo(bluetoothFragment.macToNumber(bluetooth.getAddress()),address, String.valueOf(longitude), String.valueOf(latitude), format.format(date), sp.getString("uid", "-1"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // A non-zero error code is only logged with its info text, and nothing is
                    // stored.
                    String errText = "定位失败," + amapLocation.getErrorCode()+ ": " + amapLocation.getErrorInfo();
                    Log.e("AmapErr", errText);
                }
                Log.e("listener",amapLocation.getAddress());
            }
        }
    };

    /**
     * True when the locale language code ends in "zh"; activation uses it to pick the country
     * value.
     */
    private boolean isZh() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    /**
     * The progress dialog is kept in the shared mDialog field, and the fragment performs the
     * unbind request.
     */
    public void showUnboundDialog(String uid, String mac){
        mDialog = new ProgressDialog(this);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(getResources().getString(R.string.requesting_server_now));
        mDialog.show();

        bluetoothFragment.unBindDevice(uid, mac);
    }

    /**
     * Progress dialog of the latest server request. Every request path here overwrites it, so only
     * the newest dialog is reachable.
     */
    public ProgressDialog mDialog;

    /**
     * The flag is cleared under the activity lock, and TimeThread sets it back from its own
     * thread.
     */
    private synchronized void setProcessFlag() {
        processFlag = false;
    }
    /**
     * 激活不同国家使用标记，中国使用china
     *
     */
    public void activation(){
        // The country parameter is "china" for a Chinese locale and "eng" for every other locale.
        String country;
        if(isZh()){
            country = "china";
        }
        else{
            country = "eng";
        }
        // Without a network only a toast is shown and processFlag stays cleared, so a retry still
        // waits for TimeThread.
        if (NetWorkUtil.CheckNetworkState(this)) {
            mDialog = new ProgressDialog(this);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setMessage(getResources().getString(R.string.requesting_server_now));

            mDialog.show();

            Log.e("tv_sendActive", NetUrl.USER_SEND_ACTIVE);

            // Asynchronous GET carrying the saved email and the country. The callbacks close the
            // dialog and turn the "result" codes 0 to 4 into toasts. Other codes and malformed
            // JSON show nothing more.
            OkHttpUtils.get().
                    url(NetUrl.USER_SEND_ACTIVE).
                    addParams("email", sp.getString("email", "")).
                    addParams("country", country).
                    build().
                    execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Log.e("onError", "首页请求失败==" + id+"--"+e.getMessage());
                            mDialog.cancel();
                            Toast.makeText(MainActivity.this, R.string.request_server_failed, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            if (response != null) {
                                mDialog.cancel();
                                Log.e("onResponse", response);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String code = jsonObject.getString("result");
                                    if (code.equals("0")) {
                                        Toast.makeText(MainActivity.this, R.string.activation_mail_sent, Toast.LENGTH_SHORT).show();
                                    } else if (code.equals("1")) {
                                        Toast.makeText(MainActivity.this, R.string.incomplete_information, Toast.LENGTH_SHORT).show();
                                    } else if (code.equals("2")) {
                                        Toast.makeText(MainActivity.this, R.string.user_not_registered, Toast.LENGTH_SHORT).show();
                                    } else if (code.equals("3")) {
                                        Toast.makeText(MainActivity.this, R.string.activation_mail_sent_an_exception, Toast.LENGTH_SHORT).show();
                                    } else if (code.equals("4")) {
                                        Toast.makeText(MainActivity.this, R.string.activated_user, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(MainActivity.getInstance(), R.string.the_current_network_is_unavailable, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Reopens the activation gate after sleeping 60 seconds on its own thread. If interrupted, the
     * flag stays cleared.
     */
    private class TimeThread extends Thread{
        @Override
        public void run() {

            try {
                sleep(1000*60);
                processFlag = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }



    /**
     * Click dispatcher for the views registered in initView; unmatched ids fall to the empty
     * default.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.bt_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.bt_menu:
                getSlidingMenu().showMenu();
                break;

            case R.id.rl_map_model:
                startActivity(new Intent(MainActivity.this, MainMapActivity.class));
                break;

            // Camera mode is refused while any row has alarm flag 1 or isrun is set, because the
            // alarm torch uses the same camera.
            case R.id.rl_paizhao_model:
                List<Integer> list = bluetoothFragment.preserveAdapter.getList_am();
                if(!list.contains(1)&&!isrun){
                    startActivity(new Intent(MainActivity.this, MCamera.class));
                }else {
                    Toast.makeText(MainActivity.this,R.string.turn_off_the_alarm,Toast.LENGTH_SHORT).show();
                }
                break;

            // Report and cancel lost run only when the isTourist setting is the string "true"; any
            // other value shows the refusal toast. With no current device nothing happens.
            case R.id.tv_baoshi:
                if(sp.getString("isTourist", "false").equals("true")){
                    if (bluetoothClass.getDevice()!=null) {
                        // The current label text picks the request. A not-missing label reports
                        // the device as lost, and a relieve-missing label cancels the report. Any
                        // other text does nothing.
                        if (tv_baoshi.getText().equals(getResources().getString(R.string.not_missing))) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A uid of "-1", the default, means no stored user, so the
                                    // request is skipped without a message.
                                    if (!sp.getString("uid", "-1").equals("-1")) {
                                        if (NetWorkUtil.CheckNetworkState(MainActivity.this)) {
                                            mDialog = new ProgressDialog(MainActivity.this);
                                            mDialog.setCanceledOnTouchOutside(false);
                                            mDialog.setMessage(MainActivity.this.getResources().getString(R.string.requesting_server_now));
                                            mDialog.show();
                                            bluetoothFragment.baoshiDevice(sp.getString("uid", "-1"), bluetoothFragment.macToNumber(bluetoothClass.getDevice().getAddress()));
                                        } else {
                                            Toast.makeText(MainActivity.getInstance(), R.string.the_current_network_is_unavailable, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        } else if (tv_baoshi.getText().equals(getResources().getString(R.string.relieve_missing))) {
                            if (NetWorkUtil.CheckNetworkState(MainActivity.this)) {
                                mDialog = new ProgressDialog(MainActivity.this);
                                mDialog.setCanceledOnTouchOutside(false);
                                mDialog.setMessage(getResources().getString(R.string.requesting_server_now));
                                mDialog.show();
                                bluetoothFragment.unbaoshiDevice(sp.getString("uid", "-1"), bluetoothFragment.macToNumber(bluetoothClass.getDevice().getAddress()));
                            } else {
                                Toast.makeText(MainActivity.getInstance(), R.string.the_current_network_is_unavailable, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }else {
                    Toast.makeText(MainActivity.getInstance(), "游客不能使用报失功能!", Toast.LENGTH_SHORT).show();
                }
                break;

            // Already activated accounts are ignored. Otherwise processFlag allows one request and
            // starts TimeThread to allow the next after a minute.
            case R.id.tv_sendActive:
                if (!(sp.getString("isactivated", "no").equals("yes"))) {
                    if (processFlag) {
                        setProcessFlag();

                        activation();
                        new TimeThread().start();

                    } else{
                        Toast.makeText(this, R.string.cannot_activate_repeatedly, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            // Same isTourist rule as the lost report. Binding needs a stored uid, the device
            // avatar file and a network, and any missing part ends silently. Unbinding goes
            // through showUnboundDialog.
            case R.id.tv_bangding:
                if(sp.getString("isTourist", "false").equals("true")){
                    if (bluetoothClass.getDevice()!=null) {
                        if (tv_bangding.getText().equals(getResources().getString(R.string.unbound))) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    File jpgFile = new File(fileFolder, bluetoothClass.getDevice().getAddress() + ".jpg");

                                    if(!sp.getString("uid","-1").equals("-1")){
                                        if(jpgFile.exists()) {
                                            if (NetWorkUtil.CheckNetworkState(MainActivity.this)) {
                                                mDialog = new ProgressDialog(MainActivity.this);
                                                mDialog.setCanceledOnTouchOutside(false);
                                                mDialog.setMessage(getResources().getString(R.string.requesting_server_now));
                                                mDialog.show();

                                                // The device is bound with its address converted by
                                                // macToNumber, the displayed name and its avatar
                                                // file.
                                                bluetoothFragment.bindDevice(sp.getString("uid","-1"),bluetoothFragment.macToNumber
                                                        (bluetoothClass.getDevice().getAddress()),tv_name.getText().toString(),
                                                        new File(fileFolder,bluetoothClass.getDevice().getAddress()+".jpg"));

                                            } else {
                                                Toast.makeText(MainActivity.getInstance(), R.string.the_current_network_is_unavailable, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }

                                }
                            });
                        } else if (tv_bangding.getText().equals(getResources().getString(R.string.relieve_bound))) {
                            if (NetWorkUtil.CheckNetworkState(this)) {
                                showUnboundDialog(sp.getString("uid", "-1"), bluetoothFragment.macToNumber(bluetoothClass.getDevice().getAddress()));
                            } else {
                                Toast.makeText(MainActivity.getInstance(), R.string.the_current_network_is_unavailable, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }else {
                        Toast.makeText(MainActivity.getInstance(), "没有设备绑定!", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(MainActivity.getInstance(), "游客不能使用绑定和解绑功能!", Toast.LENGTH_SHORT).show();
                }
                break;

            // Toggles the find alarm on the current device when its row state is 3: one byte, 2 to
            // start or 0 to stop, is sent to the device. For any other row state it only silences
            // the local alarms.
            case R.id.bt_tubiao:
                BluetoothDevice current_device = bluetoothClass.getDevice();
                if (current_device!=null) {
                    int postion = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(current_device);
                    if (postion != -1) {
                        int state = bluetoothFragment.preserveAdapter.getList_state().get(postion);
                        if (state == 3) {
                            byte[] bs = new byte[1];
                            if (isrun) {
                                isrun = false;
                                bs[0] = 0;
                                bt_tubiao.clearAnimation();
                                int postion1 = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(bluetoothClass.getDevice());
                                if(postion1!=-1){
                                    View childAt = bluetoothFragment.lv_bluetooth_preserve.getChildAt(postion1 - bluetoothFragment.lv_bluetooth_preserve.getFirstVisiblePosition());
                                    ImageView iv = childAt == null ? null : (ImageView)childAt.findViewById(R.id.iv);
                                    if(iv!=null){
                                        iv.clearAnimation();
                                    }
                                    bluetoothFragment.preserveAdapter.setAm(0, postion1);

                                }

                                List<Integer> list_am = bluetoothFragment.preserveAdapter.getList_am();
                                for (int i = 0;i < list_am.size();i++) {
                                    Log.e("ddddd", ""+ String.valueOf(list_am.get(i)));
                                }

                                // Collects the alarm flags of rows with state 3. The shared sound,
                                // torch and vibration are stopped only if none of those is 1,
                                // since they serve every device at once.
                                List<Integer> am = new ArrayList<Integer>();
                                List<BluetoothDevice> list1 = bluetoothFragment.preserveAdapter.getList_BluetoothDevice();
                                for(int i = 0;i < list1.size();i++){
                                    int isOnline = bluetoothFragment.preserveAdapter.getList_state().get(i);
                                    if(isOnline==3) {
                                        int isam = bluetoothFragment.preserveAdapter.getList_am().get(i);
                                        am.add(isam);
                                    }
                                }
                                if(!am.contains(1)){
                                    isrepeat = false;
                                    if (player_seach != null && player_seach.isPlaying()) {
                                        player_seach.stop();
                                        player_seach.reset();
                                    }
                                    handler.removeCallbacks(startThread);
                                    handler.removeCallbacks(closeThread);
                                    flashclose();

                                    mCamera.stopPreview();
                                    mCamera.release();
                                    mCamera = null;
                                    TipHelp.stop();
                                }
                            } else {
                                // Starting marks isrun and flashes the icon; the device itself
                                // makes the sound after receiving byte 2.
                                isrun = true;
                                setFlickerAnimation(bt_tubiao);
                                bs[0] = 2;
                            }


                            bluetoothClass.sendData(bs);

                        } else {
                            // The device is not in state 3, so nothing is sent. The row flag is
                            // reset and the torch, vibration and loss alarm are stopped when their
                            // settings are on.
                            bt_tubiao.clearAnimation();
                            bluetoothFragment.preserveAdapter.setAm(0, postion);
                            if (sp.getString("set_light", "false").equals("true")) {
                                handler.removeCallbacks(startThread);
                                handler.removeCallbacks(closeThread);
                                flashclose();

                                mCamera.stopPreview();
                                mCamera.release();
                                mCamera = null;

                            }

                            if (sp.getString("set_vibrate", "false").equals("true")) {
                                TipHelp.stop();
                            }

                            if (player != null && player.isPlaying()) {


                                player.stop();
                                player.reset();
                            }
                        }

                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Fades the view from fully opaque to transparent over 500 ms and back, repeating until
     * clearAnimation is called on it.
     */
    public void setFlickerAnimation(Button button) {
        animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500); //闪烁时间间隔
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE); //无限闪烁
        animation.setRepeatMode(Animation.REVERSE);
        button.startAnimation(animation);
    }

    /**
     * Opening the menu refreshes the saved list. With Bluetooth on, a scan starts after 500 ms
     * when the count of saved devices differs from the count connected. For example, 3 saved and 1
     * connected starts one, while 0 saved does not.
     */
    @Override
    public void onOpen() {

        if (bluetoothFragment.preserveAdapter != null) {
            bluetoothFragment.preserveAdapter.notifyDataSetChanged();
        }
        isLeftOpen = true;

        if (bluetoothClass.isBluetoothOpen()) {

            if (bluetoothSQLiteClass.SelectBluetooth().size() > 0) {
                bluetoothFragment.isIncrease = false;
            }

            if (bluetoothSQLiteClass.SelectBluetooth().size() != listConnectedDevice.size() && bluetoothSQLiteClass.SelectBluetooth().size() != 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothFragment.isIncrease = false;
                        bluetoothClass.searchBluetooth();
                    }
                }, 500);
            }
        }
    }

    /**
     * Runs only after a real open. The adapters are reset 500 ms later, scanning stops, and with a
     * live connection the record shown is reloaded.
     */
    @Override
    public void onClose() {
        if (isLeftOpen) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bluetoothFragment.preserveAdapter != null) {
                        bluetoothFragment.preserveAdapter.initData();
                    }

                    if (bluetoothFragment.increaseAdapter.getCount() > 0) {
                        bluetoothFragment.increaseAdapter.initDat();

                    }

                }
            }, 500);

            if (bluetoothClass.isBluetoothOpen()) {
                bluetoothClass.stopSearchBluetooth();
            }
            if (bluetoothClass.getBluetoothConnectedState() == 1) {



                if(bluetoothClass.isConnectedAll()){
                    // With every device connected, the record is looked up under this fixed key
                    // instead of the current device address.
                    bluetooth = bluetoothSQLiteClass.SelectBluetooth("QQQQQQQQ");
                }
                else {
                    bluetooth = bluetoothSQLiteClass.SelectBluetooth(bluetoothClass.getDevice().getAddress());
                }
            }
            isLeftOpen = false;
        }
    }

    /**
     * bluetoothfragment监听
     */

    public void initBluetooth(Bluetooth bluetooth) {

        bluetoothClass.isConnectedAll();

    }

    /**
     * Fragment close callback; it forwards to initBluetooth, which only queries the all-connected
     * state.
     */
    @Override
    public void onCloseBluetooth(Bluetooth bluetooth) {
        initBluetooth(bluetooth);
    }

    /**
     * Blocking prompt shown while Bluetooth is off. Accepting sends the system enable request with
     * request code 1 and sets the label to enabled before the user answers it. Declining finishes
     * the activity.
     */
    public void displayOpenBluetooth() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.main_bluetooth_open);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.main_open, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
                tv_bluetooth_state.setText(R.string.enabled) ;

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();

            }
        });

        builder.show();

    }

    /**
     * Variant that opens the system Bluetooth settings. A null cancel text leaves no negative
     * button, so the dialog can only be left through settings.
     */
    public void displayOpenBluetooth(String title, String set, String cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title);
        builder.setCancelable(false);

        builder.setPositiveButton(set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));

            }
        });

        if(cancel!=null) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();

                }
            });
        }
        builder.show();
    }

    @Override
    protected void onPause() {
        // Releases the torch camera when the screen goes to the background, so the camera is free
        // and the torch is off while away. The next helper call opens it again.
        if(mCamera!=null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera=null;
        }
        System.err.println("MainActivity---onPause");
        super.onPause();

    }

    @Override
    protected void onStop() {
        System.err.println("MainActivity---onStop");

        super.onStop();
    }

    /**
     * Stops the players and timers, drops the pending alarm and reconnect runnables, disconnects,
     * and deletes every saved device record. The process then ends at System.exit, so nothing
     * after it runs.
     */
    @Override
    protected void onDestroy() {
        System.err.println("MainActivity---onDestroy");
        isActivity = true;



        if (player != null && player.isPlaying()) {
            player.stop();
            player.reset();
        }

        if (player_seach != null && player_seach.isPlaying()) {


            player_seach.stop();
            player_seach.reset();

        }


        if (player_connect != null && player_connect.isPlaying()) {


            player_connect.stop();
            player_connect.reset();

        }
        if (timer != null) {
            timer.cancel();
        }
        if(timer_ele!=null){
            timer_ele.cancel();
        }

        handler.removeCallbacks(task);

        bluetoothClass.disconnectBluetooth();
        handler.removeCallbacks(runnableReconnect);


        List<Bluetooth> list =bluetoothSQLiteClass.SelectBluetooth();

        if(list.size()>0){
            for(int i=0;i<list.size();i++) {
                bluetoothSQLiteClass.DeleteBluetooth(list.get(i).getAddress());
            }
        }

        System.exit(0);
        super.onDestroy();
    }

    /**
     * Maps a raw reading straight to the labels with no smoothing. For example -70 shows near, -85
     * middle and -95 far. getrssi applies the three-reading rule instead.
     */
    @Override
    public void getRssi(BluetoothDevice device, int rssi) {
        Log.e("getRssi", device.getAddress()+"***"+rssi);
        if (rssi > -80) {

            tv_dis.setText(R.string.near);
            tv_rssi.setText(R.string.strong);

        } else if (rssi > -90 && rssi <= -80) {

            tv_dis.setText(R.string.middle);
            tv_rssi.setText(R.string.middle);

        } else if (rssi < -90) {

            tv_dis.setText(R.string.far);
            tv_rssi.setText(R.string.weak);

        }
    }

    /**
     * Handles a data byte from a device; a first byte of 1 toggles the find alarm. For the current
     * device the state is in isrun, for any other device in its row alarm flag.
     */
    @Override
    public void sendData(byte[] data, BluetoothDevice bluetoothDevice) {

        Log.e("sendData", data[0]+"--"+bluetoothDevice.getName());


        int postion = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(bluetoothDevice);
        Log.e("postion", postion+"");

        // The current device is matched by address, not by object, so a new object for the same
        // device still counts.
        if(bluetoothClass.getDevice()!=null&&bluetoothDevice.getAddress().equals(bluetoothClass.getDevice().getAddress())){
            int postion1 = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(bluetoothDevice);
            // The list holds views for its visible rows only; a row out of view has none.
            View childAt = bluetoothFragment.lv_bluetooth_preserve.getChildAt(postion1 - bluetoothFragment.lv_bluetooth_preserve.getFirstVisiblePosition());

            ImageView iv = childAt == null ? null : (ImageView)childAt.findViewById(R.id.iv);

            if(data[0]==1){

                if (isrun) {
                    isrun= false;
                    bt_tubiao.clearAnimation();
                    if(iv!=null){
                        iv.clearAnimation();
                    }

                    // isrun was just cleared, so the reply byte is always 0, telling the device to
                    // stop.
                    byte[] bs = new byte[1];
                    if(isrun){
                        bs[0]=2;
                    }else{
                        bs[0]=0;
                    }
                    bluetoothFragment.preserveAdapter.setAm(0, postion1);
                    bluetoothClass.sendData(bs);

                    List<Integer> am = new ArrayList<Integer>();
                    List<BluetoothDevice> list = bluetoothFragment.preserveAdapter.getList_BluetoothDevice();
                    for(int i = 0;i < list.size();i++){
                        int isOnline = bluetoothFragment.preserveAdapter.getList_state().get(i);
                        if(isOnline==3) {
                            int isam = bluetoothFragment.preserveAdapter.getList_am().get(i);
                            am.add(isam);
                        }
                    }
                    // The shared find sound, torch and vibration end only when no row in state 3
                    // still has alarm flag 1.
                    if(!am.contains(1)){
                        isrepeat = false;
                        if (player_seach != null && player_seach.isPlaying()) {
                            player_seach.stop();
                            player_seach.reset();
                        }

                        // The torch is left alone while application.isToux is true.
                        if (application.isToux == false) {
                            handler.removeCallbacks(startThread);
                            handler.removeCallbacks(closeThread);
                            flashclose();

                            mCamera.stopPreview();
                            mCamera.release();
                            mCamera = null;

                        }

                        TipHelp.stop();
                    }
                } else {
                    // Starts the find alarm: the flashing icon and row flag 1 come first, then the
                    // looping find sound if set_open is on and it is not already playing.
                    setFlickerAnimation(bt_tubiao);

                    bluetoothFragment.preserveAdapter.setAm(1, postion1);

                    if (sp.getString("set_open", "true").equals("true")) {
                        handler.removeCallbacks(task_seach);

                        if (player_seach == null || !player_seach.isPlaying()) {
                            isrepeat = true;

                            if (sp.getString("set_open", "true").equals("true")) {


                                play_seach("connect3.mp3");

                            }
                        }
                    }

                    playMusic = "connect3.mp3";
                    isrun= true;

                    if(sp.getString("set_vibrate", "false").equals("true")) {
                        long[] pattern = { 500,500,500,500};
                        TipHelp.Vibrate(mainActivity, pattern, 0);
                    }
                    if(sp.getString("set_light", "false").equals("true")) {
                        if (application.isToux == false) {
                            handler.post(startThread);
                            handler.post(closeThread);
                        }
                    }
                    if(iv!=null){
                        bluetoothFragment.setFlickerAnimation(iv);
                    }



                }

            }

        } else {
            // A device other than the current one uses its own row alarm flag as the toggle. The
            // panel icon and isrun are left unchanged.
            int postion1 = bluetoothFragment.preserveAdapter.getList_BluetoothDevice().indexOf(bluetoothDevice);
            View childAt = bluetoothFragment.lv_bluetooth_preserve.getChildAt(postion1 - bluetoothFragment.lv_bluetooth_preserve.getFirstVisiblePosition());
            ImageView iv = childAt == null ? null : (ImageView)childAt.findViewById(R.id.iv);

            // Reads the row flag at the device index, so the device has to be in the saved list.
            int isam = bluetoothFragment.preserveAdapter.getList_am().get(postion1);
            Log.e("isam",isam+"");
            if(data[0]==1){


                // Flag 1 means this device is alarming. It is set to 0 and the shared outputs stop
                // only if no state-3 row is still alarming.
                if(isam==1){

                    if(iv!=null){
                        iv.clearAnimation();
                    }

                    isam = 0;
                    bluetoothFragment.preserveAdapter.setAm(isam,postion1);

                    List<Integer> list_am = bluetoothFragment.preserveAdapter.getList_am();
                    for (int i = 0;i < list_am.size();i++) {
                        Log.e("cccccccccc", "" + String.valueOf(list_am.get(i)));
                    }
                    Log.e("bbbbbbbbbbbbbb", bluetoothFragment.preserveAdapter.getList_am().contains(1)+"");

                    List<Integer> am = new ArrayList<Integer>();
                    List<BluetoothDevice> list1 = bluetoothFragment.preserveAdapter.getList_BluetoothDevice();
                    for(int i = 0;i < list1.size();i++){
                        int isOnline = bluetoothFragment.preserveAdapter.getList_state().get(i);
                        if(isOnline==3) {
                            int isam1 = bluetoothFragment.preserveAdapter.getList_am().get(i);
                            am.add(isam1);
                        }
                    }
                    if(!am.contains(1)){
                        isrepeat = false;
                        if (player_seach != null && player_seach.isPlaying()) {
                            player_seach.stop();
                            player_seach.reset();
                        }

                        if (application.isToux == false) {
                            handler.removeCallbacks(startThread);
                            handler.removeCallbacks(closeThread);
                            flashclose();

                            mCamera.stopPreview();
                            mCamera.release();
                            mCamera = null;

                        }

                        TipHelp.stop();
                    }
                    if(bluetoothFragment.preserveAdapter.getList_am().contains(1)){

                    }else {

                    }
                } else {
                    // Flag 0 starts this device alarm. Sound, vibration and torch start only when
                    // the find sound is not already playing, so one running alarm covers several
                    // devices.
                    if(iv!=null){
                        bluetoothFragment.setFlickerAnimation(iv);
                    }
                    isam = 1;
                    bluetoothFragment.preserveAdapter.setAm(isam,postion1);

                    if (player_seach == null || !player_seach.isPlaying()) {
                        isrepeat = true;

                        if (sp.getString("set_open", "true").equals("true")) {

                            play_seach("connect3.mp3");

                        }

                        if(sp.getString("set_vibrate", "false").equals("true")) {
                            long[] pattern = { 500,500,500,500};
                            TipHelp.Vibrate(mainActivity, pattern, 0);
                        }
                        if(sp.getString("set_light", "false").equals("true")) {
                            if (application.isToux == false) {
                                handler.post(startThread);
                                handler.post(closeThread);
                            }
                        }
                    }
                }
            }
        }

    }
    /**
     * Consecutive-reading counters for the three signal bands used by getrssi.
     */
    int nearCount=0;
    int middleCount=0;
    int farCount=0;
    /**
     * Applies hysteresis to RSSI readings. nearCount, middleCount and farCount count consecutive
     * readings in the near (>= -80), middle (-90 to -81) and far (< -90) bands. Any reading resets
     * the other two counters, so a band only takes over after three readings in a row.
     */
    @Override
    public void getrssi(int rssi){

        Log.e("ceshi", nearCount+"---"+middleCount+"---"+farCount+"###"+rssi);
        if(rssi>=-80){
            nearCount++;
            middleCount=0;
            farCount=0;
        }
        if(rssi>=-90&&rssi<-80){
            middleCount++;
            nearCount=0;
            farCount=0;
        }
        if (rssi<-90){
            farCount++;
            nearCount=0;
            middleCount=0;
        }
        Log.e("getrssi",rssi+"---"+sp.getString("range_dis", "rb_range_far"));
        // The labels change only after three consecutive readings in one band. Readings -75, -75,
        // -85, -75 leave nearCount at 1 and middleCount at 0, so the labels stay as they were.
        if(rssi>=-80&&nearCount>=3){
            tv_dis.setText(R.string.near);
            tv_rssi.setText(R.string.strong);

        } else if (rssi>=-90&&rssi<=-80&&middleCount>=3) {
            tv_dis.setText(R.string.middle);
            tv_rssi.setText(R.string.middle);

        }else if (rssi<-90&&farCount>=3){
            tv_dis.setText(R.string.far);
            tv_rssi.setText(R.string.weak);
        }

        // The alarm decision reads the label text set above, not the raw reading, so it follows
        // the smoothed band. outOfRangeCount counts consecutive out-of-range calls and goes back to
        // 0 on the first in-range call.
        if (sp.getString("range_dis", "rb_range_far").equals("rb_range_near")) {

                // In near mode, a middle or far label starts the distance alarm on the first
                // out-of-range call. This mode does not wait for outOfRangeCount to reach 3.
                if (tv_dis.getText().equals(getResources().getString(R.string.middle))||tv_dis.getText().equals(getResources().getString(R.string.far))) {
                    outOfRangeCount++;

                    inRangeCount=0;
                    Log.e("num",outOfRangeCount+"");
                    if (sp.getString("set_connected", "true").equals("true")) {
                        if (player_dis != null && player_dis.isPlaying()) {
                            player_dis.stop();
                            player_dis.reset();
                        }
                        isrepeat_dis = true;
                        isStop = true;
                        if (sp.getString("set_open", "true").equals("true")) {
                            handler.removeCallbacks(task_dis);
                            handler.post(task_dis);
                        }
                    } else {
                        isrepeat_dis = false;
                    }
                } else {
                    // Back in range in near mode: the streak resets and a playing distance sound
                    // is stopped along with its pending replay.
                    outOfRangeCount=0;

                    if (player_dis.isPlaying()) {
                        isStop = false;
                        player_dis.stop();
                        player_dis.reset();
                        handler.removeCallbacks(task_dis);
                    }
                }

            } else if(sp.getString("range_dis", "rb_range_far").equals("rb_range_middle")){
            // In middle mode, only a far label counts as out of range. The sound starts once
            // outOfRangeCount reaches 3, so three far labels in a row are needed, about three seconds
            // at the one-second poll.
            if(tv_dis.getText().equals(getResources().getString(R.string.far))){
                outOfRangeCount++;

                inRangeCount=0;
                if (sp.getString("set_connected", "true").equals("true")) {
                    if (player_dis != null && player_dis.isPlaying()) {
                        player_dis.stop();
                        player_dis.reset();
                    }
                    isrepeat_dis = true;
                    isStop = true;
                    if (sp.getString("set_open", "true").equals("true")&&outOfRangeCount>=3) {
                        handler.removeCallbacks(task_dis);
                        handler.post(task_dis);
                    }
                } else {
                    isrepeat_dis = false;
                }
            }else{
                outOfRangeCount=0;
                inRangeCount++;
                if (player_dis != null && player_dis.isPlaying()) {
                    player_dis.stop();
                    player_dis.reset();
                    handler.removeCallbacks(task_dis);
                }
            }
        }else if(sp.getString("range_dis", "rb_range_far").equals("rb_range_far")){
            // Far mode ignores the labels and only counts raw readings below -150. For example
            // -160, -155 and -151 in a row start the sound on the third call, and any reading at
            // -150 or above resets the count.
            if(rssi<-150){
                outOfRangeCount++;
                inRangeCount=0;
                if (sp.getString("set_connected", "true").equals("true")) {
                    if (player_dis != null && player_dis.isPlaying()) {
                        player_dis.stop();
                        player_dis.reset();
                    }
                    isrepeat_dis = true;
                    if (sp.getString("set_open", "true").equals("true")&&outOfRangeCount>=3) {
                        handler.removeCallbacks(task_dis);
                        handler.post(task_dis);
                    }
                } else {
                    isrepeat_dis = false;
                }
            }else{
                outOfRangeCount=0;
                inRangeCount++;
                if (player_dis != null && player_dis.isPlaying()) {
                    player_dis.stop();
                    player_dis.reset();
                    handler.removeCallbacks(task_dis);
                }
            }

        }

    }

    /**
     * Battery icon; it stays hidden until the first battery reading arrives, and a disconnect
     * hides it again.
     */
    public ImageView iv_electricity;
    /**
     * Shows the battery as one of five icons: at least 40 gives five, 30 to 39 four, 20 to 29
     * three, 15 to 19 two, below 15 one. For example "25" gives three. Integer.valueOf throws
     * NumberFormatException on a non-numeric string.
     */
    @Override
    public void getEle(String ele){
        Log.e("getEle",ele);
        int electricity=Integer.valueOf(ele);

        if(electricity>=40){
            iv_electricity.setBackgroundResource(R.drawable.five);
            iv_electricity.setVisibility(View.VISIBLE);
        }
        else if (electricity<40&&electricity>=30){
            iv_electricity.setBackgroundResource(R.drawable.four);
            iv_electricity.setVisibility(View.VISIBLE);
        }
        else if (electricity<30&&electricity>=20){
            iv_electricity.setBackgroundResource(R.drawable.three);
            iv_electricity.setVisibility(View.VISIBLE);
        }
        else if (electricity<20&&electricity>=15){
            iv_electricity.setBackgroundResource(R.drawable.two);
            iv_electricity.setVisibility(View.VISIBLE);
        }
        else if (electricity<15){
            iv_electricity.setBackgroundResource(R.drawable.one);
            iv_electricity.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 接收地图页面传回的位置信息
     */
    @Override
    public void getLostAddress(double longitude, double latitude, String address) {

        // Coordinates from the map screen replace the current ones, and the platform geocoder
        // branch of a loss uses them if no newer platform fix arrives first.
        this.longitude=longitude;
        this.latitude=latitude;
        this.address =address;
        Log.e("google_getLostAddress",longitude+"--"+latitude);

    }

    /**
     * Time of the last back press that showed the quit toast; 0 makes the first press always show
     * it.
     */
    long mExitTime = 0;

    /**
     * With the menu closed, back must be pressed twice within 2000 ms to finish. For example,
     * presses at 0 s and 1.5 s finish, while presses at 0 s and 2.5 s only show the toast again.
     * With the menu open, back goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                if (!isLeftOpen) {
                    if ((System.currentTimeMillis() - mExitTime) > 2000) {
                        Toast.makeText(MainActivity.this, R.string.main_quit, Toast.LENGTH_SHORT).show();
                        mExitTime = System.currentTimeMillis();
                    } else {
                        finish();
                    }
                    return true;
                }

            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
