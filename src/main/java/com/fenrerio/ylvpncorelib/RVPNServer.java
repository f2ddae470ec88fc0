/*
 * Runs an Android VpnService that builds a tun interface and relays its IP packets to a remote
 * server over UDP or TCP. Outbound packets are byte-shifted and wrapped in a frame made of a
 * shift-pattern header, a length field, the session id, the packet and a shift-pattern trailer.
 * Inbound frames are checked against the same patterns, unshifted and written back to the tun.
 * onStartCommand dispatches the start, stop and restart actions. startVpn reads SharedPreferences,
 * obtains the tun address, calls establish() and starts the worker threads. Those threads share
 * running, tunFd, tunOut, the sockets and the byte counters, and shutdown and setStatus coordinate
 * teardown, notifications and listener updates.
 */
package com.fenrerio.ylvpncorelib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import util.ByteConverter;

/**
 * onCreate hands the instance to VpnManager, and every worker thread it starts reads and writes
 * its fields directly.
 */
public class RVPNServer extends VpnService implements Handler.Callback {

    public static final String STOP_VPN_SERVER = "com.ron.shineu.RVPNServer.STOP";
    public static final String RESTART_VPN_SERVER = "com.ron.shineu.RVPNServer.RESTART";
    public static final String START_VPN_SERVER = "com.ron.shineu.RVPNServer.START";

    private static final long TICK_MILLIS = TimeUnit.MILLISECONDS.toMillis(100);
    private static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(20);
    private static final long HEARTBEAT_MILLIS = TimeUnit.SECONDS.toMillis(15);

    //添加缓存队列
    private ArrayList<byte[]> sendQueue = new ArrayList<byte[]>();
    private ArrayList<byte[]> recvQueue = new ArrayList<byte[]>();
    /**
     * Two random bytes chosen at each start. Every outbound frame carries them at offsets 10 and
     * 11, right after the length field.
     */
    private byte[] sessionId = null;
    /**
     * The HTTP receiver uses this size for each read. It accepts frames of at most twice this
     * value, 40960 bytes.
     */
    private int bufferSize = 20*1024;

    //高级调速
    private static int bytesPerSecond = 0;
    private static String LOG_TAG = "VPN";
    /**
     * Overwritten from the "VPNSetting_SP" preference in startVpn. The receive pumps pause after
     * every rateLimit/4+1 frames, and a value of 0 or less turns the throttle off.
     */
    private static int rateLimit = 200;

    //字段定义， http模式和Tun模式

    public enum VpnType{
        VPNType_HTTP,
        VPNType_Tun
    }

    public   enum VpnStatus {
        VPNStatu_No_Connect,            //未连接
        VPNStatu_No_Connecting,         //正在连接
        VPNStatu_Connected,             //已连接
        VPNStatu_Failed_Assing_ip_failed,//分配ip失败
        VPNStatu_Failed_ReadSendData_Failed,//读写数据失败
        VPNStatu_Failed_TCP_Failed,
        VPNStatu_DisConnected,             //连接断开
        VPNStatu_Server_Start_Failed    //VPN服务启动失败
    }


    //定义成员变量

    FileDescriptor      blankFd = new FileDescriptor();
    FileOutputStream    spareOut = null;
    FileInputStream     spareIn = null;
    FileDescriptor      spareFd = new FileDescriptor();
    int                 spareCount = 0;

    public VpnStatus    status = VpnStatus.VPNStatu_No_Connect;
    /**
     * Set true only after establish() succeeds, and cleared first thing in shutdown. The relay
     * starter threads spin until it is true. The TCP pump, the TCP-mode tun reader and the HTTP
     * receiver loop while it stays true.
     */
    private boolean     running;
    private long        connectedTime = System.currentTimeMillis();

    public long connectedDuration = 0;
    private Handler handler;

    private String       tunAddress;
    private VpnType      vpnType;
    private DatagramSocket udpSocket;
    private SocketChannel httpChannel = null;
    private SocketChannel tcpChannel = null;
    private ParcelFileDescriptor    tunFd = null;
    /**
     * Writer side of the tun interface, created by whichever tun reader thread starts. The receive
     * pumps write decoded packets through it.
     */
    private FileOutputStream tunOut = null;
    public Class<?> mainActivityClass = null;
    private PendingIntent contentIntent;
    private RVPNServer serviceInstance = null;
    public long bytesUp = 0;
    public long bytesDown = 0;

    private Timer           timeoutTimer = null;
    /**
     * Seconds left before a forced disconnect. It is read when the status becomes Connected and,
     * if positive, counted down once per second by timeoutTimer. It is reset to 0 on No_Connect or
     * DisConnected.
     */
    public int              timeoutCounter = 0;
    private GrowableBuffer  accumulator = new GrowableBuffer(20*1000);


    public RVPNServer(){
    }

    /**
     * Registers this instance with the VpnManager singleton as soon as the system creates the
     * service, before any start command arrives.
     */
    @Override
    public void onCreate() {
        serviceInstance = this;
        VpnManager.getInstance().attachServer(serviceInstance);
    }

    /**
     * Shuts down with the plain stop action, which posts "Tap To Connect" if the tunnel was
     * running, then removes the foreground state.
     */
    @Override
    public void onDestroy() {
        shutdown(STOP_VPN_SERVER);
        stopForeground(true);
    }
    /**
     * Setup runs on a background thread because it opens sockets and blocks on network replies,
     * which Android does not allow on the service's main thread. A second thread logs throughput.
     */
    private void startVpn() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Closes an interface left from an earlier start, so a restart does not keep
                    // two tun descriptors open. The field is reassigned from establish() below.
                    if(tunFd !=  null){
                        tunFd.close();
                    }
                    setStatus(VpnStatus.VPNStatu_No_Connecting);

                    /*
                    *1. 首先准备VPN建立所需要的参数
                    * */
                    SharedPreferences settingsPrefs = getSharedPreferences("Setting_VPN", Context.MODE_PRIVATE);
                    String serverIp = settingsPrefs.getString("Setting_Server_Ip", "");
                    serverip = serverIp;
                    int serverport = settingsPrefs.getInt("Setting_Server_Port", 0);
                    serverPort = serverport;
                    rateLimit = settingsPrefs.getInt("VPNSetting_SP", 200);
                    String dns = settingsPrefs.getString("VPNSetting_DNS", "8.8.8.8");
                    String final_server = settingsPrefs.getString("VPNSetting_Server_Final", "");
                    serverFinal = final_server;
                    String disable_app = settingsPrefs.getString("VPNSetting_Blocked_APP", "com.ron.rspeeder");
                    // The type is fixed to tun mode here. As a result, the server type preference
                    // alone selects UDP (0) or TCP (1), and the HTTP receiver branch below is not
                    // taken.
                    vpnType = VpnType.VPNType_Tun;
                    sessionId = randomTwoBytes();
                    DatagramSocket udpSock = null;
                    int serverType = settingsPrefs.getInt("VPNSetting_Server_Type", 0);
                    if(vpnType == VpnType.VPNType_Tun && serverType == 0){
                        Log.i(LOG_TAG,"Will Connect "+serverIp);

                        // The address request goes to a random server port in 2000..2099, not to
                        // the configured port. For example, nextInt() returning -123457 gives abs
                        // 123457, and 123457 % 100 = 57, so the port is 2057.
                        int remote_port = Math.abs(new Random(System.currentTimeMillis()).nextInt())%100+2000;
                        // Returns the server's decoded reply text, used verbatim as the local tun
                        // address. Null means both request attempts failed.
                        String localtun_ip = requestTunIp(serverIp,remote_port,serverType,final_server);
                        //分配ip地址
                        if(localtun_ip == null){
                            Log.e("TUN","分配ip失败，退出");
                            setStatus(VpnStatus.VPNStatu_Failed_Assing_ip_failed);
                            return;
                        }
                        tunAddress = localtun_ip;
                        udpSocket = new DatagramSocket();
                        udpSock = udpSocket;
                    }
                    if(vpnType == VpnType.VPNType_Tun && serverType == 1){
                        // In TCP mode one connected channel carries both the address request and
                        // all tunnel traffic. protect() exempts its socket from the VPN's routes,
                        // so its traffic is not looped back into the tun once the interface
                        // exists.
                        tcpChannel = SocketChannel.open(new InetSocketAddress(serverIp, serverport));
                        if (!serviceInstance.protect(tcpChannel.socket())) {
                            Log.e("TCP", "protect vpn socket failed!!");
                        }
                    }

                    // Any other server type value opens neither transport, so setup stops here.
                    if( udpSock == null && tcpChannel == null){
                        shutdown(STOP_VPN_SERVER);
                        return;
                    }
                    // The UDP socket needs the same protection. Without it, datagrams to the
                    // server would be routed into the tunnel they carry.
                    if (udpSock != null && !serviceInstance.protect(udpSock)) {
                        Log.e("HTTP", "protect vpn socket failed!!");
                    }
                    //如果是tcp 模式，需通过tcp获取ip
                    if(serverType == 1){
                        //等待获取ip阶段完成后
                        fetchTunIpOverTcp();
                        // The address arrives asynchronously from fetchTunIpOverTcp, so this polls
                        // once a second for up to 10 seconds. If tunAddress is still null
                        // afterwards, the check below shuts down.
                        int ret = 0;
                        while(( tunAddress == null || tunAddress.length()==0)  && ret < 10){
                            Thread.sleep(1000);
                            ret++;
                        }

                        // startTcpRelay only starts a thread that waits for running, so the pump
                        // begins after establish() succeeds below.
                        startTcpRelay();
                    }
                    if (tunAddress == null) {
                        shutdown(STOP_VPN_SERVER);
                        return;
                    }else{
                        Builder builder = serviceInstance.new Builder();
                        builder.setMtu(1500)
                                .addAddress(tunAddress, 24)
                                .addRoute("0.0.0.0", 0)
                                .addDnsServer(dns)
                                .addDisallowedApplication(disable_app);

                        // establish() returns null when the app has not been prepared for VPN use,
                        // and setup is then abandoned.
                        tunFd = builder.establish();
                        if (tunFd == null) {
                            shutdown(STOP_VPN_SERVER);
                            return;
                        }
                        // The relay threads spin on running, so it must be set before they can
                        // proceed. setStatus(Connected) then resets the byte counters and starts
                        // the optional timeout timer.
                        running = true;
                        setStatus(VpnStatus.VPNStatu_Connected);

                        //添加数据转发线程
                        if(vpnType == VpnType.VPNType_HTTP){
                            startHttpReceiver();
                        }else{
                            // UDP mode starts both directions here. In TCP mode, fetchTunIpOverTcp
                            // already runs the tun reader and startTcpRelay the pump.
                            if(serverType == 0){
                                startTunUdpForwarder();
                                startUdpRelay();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure during setup, including a socket open or establish error, tears
                    // down whatever was opened.
                    shutdown(STOP_VPN_SERVER);
                    e.printStackTrace();
                }
            }
        }).start();

        // Once a second while running, logs a speed figure and the send queue size, then zeroes
        // bytesPerSecond so each line covers one second.
        new Thread(new Runnable() {//每秒打印速度并清零计数
            @Override
            public void run() {
                try {
                    while(running){
                        Thread.sleep(1000);
                        Log.d("TCP:","当前速度为 "+bytesPerSecond*1550/1000+"/KB");
                        Log.d("TCP:","当前缓存 "+sendQueue.size()+"个包");
                        bytesPerSecond =0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Each byte comes from nextInt(0xff), so it lies in 0..254.
     */
    private byte[] randomTwoBytes(){
        byte [] sessionId = new byte[2];
        for(int i =0;i<2;i++){
            sessionId[i]  =  (byte)new Random().nextInt(0xff);
        }
        return sessionId;
    }
    /**
     * Builds the 8-byte frame trailer from a random start of 0..99. Each byte is the previous one
     * shifted left and truncated to a byte, with 0 replaced by 1. Start 3 gives 6, 12, 24, 48, 96,
     * 0xC0, 0x80; 0x80 shifted truncates to 0 and becomes 0x01. isValidTrailer accepts exactly
     * this chain.
     */
    private byte[] createLeftShiftSeq(){
        byte head = (byte)new Random().nextInt(100);
        byte[] seqs = new byte[8];
        for(int i=0;i<8;i++){
            head = (byte) (head << 1);
            head = (head==0)?(byte) 0x1:head;
            seqs[i] = head;
        }
        return seqs;
    }
    /**
     * Builds the 8-byte frame header with an arithmetic right shift, replacing 0 with 0x80. Start
     * 99 gives 49, 24, 12, 6, 3, 1; the next 0 becomes 0x80, and 0x80 (-128) shifts to 0xC0 (-64).
     * Once negative, values stay negative and settle at 0xFF. The header checks accept this chain.
     */
    private byte[] createRightShiftSeq(){
        byte head = (byte)new Random().nextInt(100);
        byte[] seqs = new byte[8];
        for(int i=0;i<8;i++){
            head = (byte) (head >> 1);
            head = (head==0)?(byte) 0x80:head;
            seqs[i] = head;
        }
        return seqs;
    }
    /**
     * Called from several threads. Records connection duration, resets counters, shows the
     * foreground notification, notifies VpnManager's listener and, when handler is set, posts the
     * new status to it.
     */
    private void setStatus(VpnStatus st) {
        // Duration is measured only when leaving Connected, from the connectedTime stamped on
        // entry. A disconnect from any other status leaves connectedDuration untouched.
        if (st == VpnStatus.VPNStatu_DisConnected && status == VpnStatus.VPNStatu_Connected) {
            connectedDuration = System.currentTimeMillis() - connectedTime;
            showNotification("Disconnected", NotificationManager.IMPORTANCE_LOW);
        }

        if (st == VpnStatus.VPNStatu_No_Connect || st == VpnStatus.VPNStatu_DisConnected) {
            timeoutCounter = 0;
        }
        status = st;

        if (VpnManager.getInstance().listener != null) VpnManager.getInstance().listener.onStatusChanged(st);
        // Entering Connected zeroes bytesUp, bytesDown and the duration, so the counters describe
        // the current session only.
        if (st == VpnStatus.VPNStatu_Connected) {
            bytesUp = 0;
            bytesDown = 0;
            connectedDuration = 0;
            connectedTime = System.currentTimeMillis();
            showNotification("Connected", NotificationManager.IMPORTANCE_LOW);
            // Any earlier timer is cancelled and cleared first, so a new countdown starts whenever
            // timeoutCounter is positive. With timeoutCounter 30, ticks at 1 s intervals reach 0
            // after about 30 s. shutdown then runs with the ".Timeout" action, which posts the
            // high-importance notice.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
            if (timeoutCounter > 0 && timeoutTimer == null) {
                timeoutTimer = new Timer();
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timeoutCounter--;
                        if (timeoutCounter <= 0) {
                            timeoutTimer.cancel();
                            timeoutTimer = null;

                            shutdown(STOP_VPN_SERVER + ".Timeout");
                        }
                    }
                }, 1000, 1000);
            }
        }
        if (handler != null) {
            Message msg = new Message();
            // arg1 carries the enum ordinal, so the order of the VpnStatus constants decides the
            // numbers a handler receives. Reordering them changes those numbers.
            msg.arg1 = status.ordinal();
            handler.sendMessage(msg);
        }
    }
    /**
     * Splits the server's TCP byte stream into frames: an 8-byte header, a 2-byte total length,
     * length-18 body bytes and an 8-byte trailer. Bodies with a valid trailer are decoded and
     * written to tunOut. TCP keeps no message boundaries, so an incomplete tail is kept in
     * broken_data and put in front of the next read.
     */
    private  void  runTcpPump(){
        try {
            long last_t = System.currentTimeMillis();
            // Each read takes at most 155000 bytes, which is 100 frames at the largest length
            // accepted below, 1550.
            int maxbuf = 1550*100;
            //设置接受的数据长度
            Selector selector = Selector.open();
            // A selector only accepts non-blocking channels. Blocking mode is a property of the
            // whole channel, so writes made elsewhere on tcpChannel are non-blocking from here on.
            tcpChannel.configureBlocking(false);
            tcpChannel.register(selector,SelectionKey.OP_READ);
            boolean is_broken = false;
            byte[] broken_data = null;
            int ontime_count = 0;
            while(running){
                int select_ret = selector.select();
                if(select_ret == 0) continue;
                Set<SelectionKey> keys = selector.selectedKeys();
                Iterator<SelectionKey> ite = keys.iterator();

                while(ite.hasNext()){
                    SelectionKey key = ite.next();
                    if(key.isReadable()){
                        SocketChannel channel = (SocketChannel)key.channel();
                        try{
                            ByteBuffer rc_buf = ByteBuffer.allocate(maxbuf);
                            int byteReads;
                            // A stored partial frame is completed by reading into a separate
                            // buffer and copying both into one array, stored bytes first. For
                            // example, 30 stored bytes plus 50 read give byteReads 80, and parsing
                            // restarts at index 0 of the combined array.
                            if(is_broken && broken_data != null && broken_data.length >0){
                                is_broken = false;
                                ByteBuffer c_rc_buf = ByteBuffer.allocate(maxbuf);
                                byteReads = channel.read(c_rc_buf);
                                if(byteReads <0) {
                                    Log.e(LOG_TAG, "读取socket失败，");
                                    shutdown(STOP_VPN_SERVER);
                                    return;
                                }
                                byteReads = byteReads+broken_data.length;
                                byte[] cal_data = new byte[byteReads];
                                System.arraycopy(broken_data,0,cal_data,0,broken_data.length);
                                System.arraycopy(c_rc_buf.array(),0,cal_data,0+broken_data.length,byteReads-broken_data.length);
                                rc_buf = ByteBuffer.wrap(cal_data);

                            }else{
                                byteReads = tcpChannel.read(rc_buf);
                                if(byteReads <0) {
                                    Log.e(LOG_TAG, "读取socket失败，");
                                    shutdown(STOP_VPN_SERVER);
                                    return;
                                }else
                                    Log.i(LOG_TAG, "读取socket " + byteReads + " 字节");
                            }
                            // index marks the frame start under examination. rc_buf's position is
                            // kept in step with it, so every path that skips forward also sets
                            // position to index+1.
                            if(byteReads > 0){
                                rc_buf.rewind();
                                int index = 0;
                                while(index < byteReads){
                                    int st = byteReads-index;
                                    // When fewer than 40 bytes remain, they are saved as a partial
                                    // frame. Parsing then waits for the next read instead of
                                    // reading past the data.
                                    if(st < 18+2+20){
                                        broken_data = new byte[st];
                                        System.arraycopy(rc_buf.array(),index,broken_data,0,st);
                                        is_broken = true;
                                        break;
                                    }else{
                                        byte[] pre_header = new byte[8];
                                        byte []trailer = new byte[8];
                                        byte[] shortByte = new byte[2];
                                        rc_buf.get(pre_header,0,8);
                                        rc_buf.get(shortByte,0,2);
                                        int shortValue  = ByteConverter.bytesToShort(shortByte);

                                        // A mismatched header means the scan is not at a frame
                                        // start. Parsing slides forward one byte and retries,
                                        // which resynchronises after unexpected bytes.
                                        boolean isHeaderMatch = isValidHeaderPrefix(pre_header, 8);
                                        if(!isHeaderMatch){
                                            rc_buf.position(index+1);
                                            index++;
                                            continue;
                                        }
                                        // The length field counts the whole frame. Values below
                                        // 18, including negative shorts, or above 1550 are treated
                                        // as no frame start and skipped one byte at a time.
                                        if(shortValue < 18 || shortValue >1550){
                                            if(shortValue < 18)
                                                Log.e("TCP","ip数据包长度不对,小于18");
                                            if(shortValue >1550)
                                                Log.e("TCP","ip数据包长度不对,太大，超出1550");
                                            rc_buf.position(index+1);
                                            index++;//向前移动一个
                                            continue;
                                        }
                                        // The frame extends past the data read. The remaining st
                                        // bytes, from the header on, are saved so the next read
                                        // can complete it.
                                        if(st < shortValue){
                                            Log.i(LOG_TAG,"！！！！剩余数据小于数据包长度，将读取更多数据，数据包大小"+shortValue+" 当前剩余"+st);
                                            broken_data = new byte[st];
                                            System.arraycopy(rc_buf.array(),index,broken_data,0,st);
                                            is_broken = true;
                                            break;
                                        }else{
                                            // The body is shortValue-18 bytes: the total minus the
                                            // 8-byte header, the 2-byte length and the 8-byte
                                            // trailer. A length field of 80 yields a 62-byte body,
                                            // which is decoded and written to the tun.
                                            byte [] dbuf = new byte[shortValue-8-10];
                                            rc_buf.get(dbuf,0,shortValue-18);
                                            rc_buf.get(trailer,0,8);
                                            if(isValidTrailer(trailer,8)){
                                                //数据解密
                                                decodeBytes(dbuf,shortValue-18);
                                                //解析IP包
                                                try{
                                                    tunOut.write(dbuf,0,shortValue-18);
                                                    bytesDown = bytesDown+ shortValue-18;
                                                    // position now sits just past the trailer.
                                                    // Subtracting 1 offsets the index++ below, so the
                                                    // next pass starts exactly at the following frame: a
                                                    // frame at 0..79 leaves position 80, index 79, then
                                                    // 80.
                                                    index = rc_buf.position() -1;
                                                    //限速
                                                    if(rateLimit > 0){
                                                        // Every rateLimit/4+1 frames, if they came within
                                                        // 250 ms of the previous check, the thread sleeps
                                                        // 200 ms. With rateLimit 200, 51 frames arriving in
                                                        // under 250 ms cause a 200 ms pause before reading
                                                        // resumes.
                                                        ontime_count++;
                                                        if(ontime_count > rateLimit/4){
                                                            if(System.currentTimeMillis()-last_t <= 250){
                                                                Thread.sleep(200);
                                                                Log.e("TCP","限速！！！！！！");
                                                            }
                                                            last_t = System.currentTimeMillis();
                                                            ontime_count = 0;
                                                        }
                                                    }

                                                } catch(IOException e){
                                                    e.printStackTrace();
                                                }
                                            }else{
                                                Log.e(LOG_TAG,"！！！！匹配尾部失败！！！！");
                                                // On a bad trailer only the position is reset. The
                                                // index++ below advances the scan by one byte.
                                                rc_buf.position(index+1);
                                            }
                                            index++;
                                        }
                                    }

                                }
                            }else{
                                //未读到数据时不移除该key
                                continue;
                            }
                        } catch (IOException e){
                            // A read error ends the session through shutdown, which clears running
                            // and so stops the outer loop.
                            e.printStackTrace();
                            shutdown(STOP_VPN_SERVER);
                        }
                    }
                    // Selected keys stay in the set until removed, so each handled key is removed
                    // before the next select.
                    ite.remove();
                }
            }

        } catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Runs on the thread started by startTcpRelay, after running became true.
     */
    private void startTcpRelayLoop(){//仅仅用做监听
        runTcpPump();
    }


    /**
     * Each datagram holds one frame with the same layout as the TCP stream. Unlike the TCP path,
     * the length is checked against the datagram's received size, and a bad frame is dropped whole
     * rather than rescanned.
     */
    private void runUdpPump(){
        try {
            long last_t = System.currentTimeMillis();
            int ontime_count = 0;
            while (true) {
                //接受从服务器传来的数据
                byte[] backData = new byte[1500];
                // 创建一个DatagramPacket对象，用于接收服务器端响应的数据
                DatagramPacket backdp = new DatagramPacket(backData, 1500);
                // Blocks until a datagram arrives. Once shutdown closes udpSocket, receive throws
                // and the outer catch ends the loop.
                udpSocket.receive(backdp);
                ByteBuffer rc_buf = ByteBuffer.wrap(backData);
                if (backData.length > 0) {
                    try {
                        byte[] pre_header = new byte[8];
                        byte[] trailer = new byte[8];
                        byte[] shortByte = new byte[2];
                        rc_buf.get(pre_header, 0, 8);
                        rc_buf.get(shortByte, 0, 2);
                        int shortValue = ByteConverter.bytesToShort(shortByte);//获取数据包长度
                        Log.i(LOG_TAG, "Recv data " + shortValue);
                        boolean isHeaderMatch = isValidHeaderPrefix(pre_header, 8);
                        if (!isHeaderMatch) {
                            Log.e(LOG_TAG, "！！！！匹配头部失败！！！！,index ");
                            continue;
                        }
                        // A datagram of 80 bytes with length field 80 passes. A length field of 90
                        // would reach into unreceived, zero-filled buffer space, so it is
                        // rejected.
                        if (shortValue < 18 || shortValue > backdp.getLength()) {
                            if (shortValue < 18)
                                Log.e("TCP", "ip数据包长度不对,小于18");
                            if (shortValue > backdp.getLength())
                                Log.e("TCP", "ip数据包长度不对,太大，超出收到的长度");
                            continue;

                        } else {
                            byte[] dbuf = new byte[shortValue - 8 - 10];
                            rc_buf.get(dbuf, 0, shortValue - 18);
                            rc_buf.get(trailer, 0, 8);
                            if (isValidTrailer(trailer, 8)) {
                                decodeBytes(dbuf, shortValue - 18);
                                //解析IP包
                                try {
                                    tunOut.write(dbuf, 0, shortValue - 18);
                                    bytesDown = bytesDown + shortValue - 18;
                                    //限速
                                    if (rateLimit > 0) {
                                        // Same throttle as the TCP pump: after rateLimit/4+1
                                        // frames within 250 ms, a 200 ms sleep.
                                        ontime_count++;
                                        if (ontime_count > rateLimit / 4) {
                                            if (System.currentTimeMillis() - last_t <= 250) {
                                                Thread.sleep(200);
                                                Log.e("TCP", "限速！！！！！！");
                                            }
                                            last_t = System.currentTimeMillis();
                                            ontime_count = 0;
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.e(LOG_TAG, "！！！！匹配尾部失败！！！！");
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure while parsing a datagram ends the whole session.
                        e.printStackTrace();
                        shutdown(STOP_VPN_SERVER);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an encoded address request by UDP and returns the decoded reply, trying twice with a
     * fresh socket each time. Each attempt waits up to 3 s, so a silent server costs about 6 s
     * before null is returned.
     */
    private String requestTunIp(String ip ,int port,int serverType,String serverFinal) {
        /*
        * 发送字符串GET_TUN_IP\0
        * */
        int rc_size = 1500;
        int resend_count = 2;
        while(resend_count > 0){
            DatagramSocket socket = null;
            try {
                byte[] request = "GET_TUN_IP\0".getBytes();
                // For server type 1 with a final server set, the request carries that value after
                // a newline. startVpn calls this with type 0, so the plain request is sent there.
                if(serverType == 1){
                    //tcp类型的服务需附带最终服务器
                    if(serverFinal != null && serverFinal.length()>0){
                        String str = "GET_TUN_IP\n"+serverFinal+"\0";
                        request = str.getBytes();
                    }
                }
                // 创建一个DatagramSocket对象
                socket = new DatagramSocket();
                // The request bytes are shifted in place before sending. The reply is unshifted
                // with decodeBytes below.
                encodeBytes(request,request.length);
                // 创建一个DatagramPacket对象，用于发送数据
                DatagramPacket dp = new DatagramPacket(request, request.length,
                        InetAddress.getByName(ip), port);
                //发送请求
                socket.send(dp);
                //receive方法是阻塞式方法,会阻塞直到有数据传过来或超时
                // 创建一个字节数组用于接受从服务端响应返回的数据
                byte[] backData = new byte[rc_size];
                // 创建一个DatagramPacket对象，用于接收服务器端响应的数据
                DatagramPacket backdp = new DatagramPacket(backData, rc_size);
                socket.setSoTimeout(3000);
                socket.receive(backdp);
                if(backData.length > 0){
                    decodeBytes(backData,backdp.getLength());
                    // All received bytes become the returned string, so the text is passed as-is
                    // to addAddress.
                    return new String(backData,0,backdp.getLength());
                }
            }catch (Exception e){
                Log.e(LOG_TAG,"分配ip失败，接收超时或者异常");
            }finally {
                if(socket != null) socket.close();
            }
            resend_count--;
        }
        return null;
    }
    /**
     * startVpn fills these copies of the server address and port. The UDP forwarder sends every
     * outbound datagram to them, using the configured port rather than the random address-request
     * port.
     */
    private String serverip = "";
    private int serverPort = 0;
    private String serverFinal = "";
    /**
     * Parses a different frame layout from httpChannel: an 8-byte right-shift header, a 4-byte
     * total size, two 2-byte type fields, a 2-byte host length and the host bytes. Then come a
     * 4-byte content length, the content and an 8-byte trailer. The thread waits for running, then
     * reads, decodes and scans byte by byte for headers.
     */
    private void startHttpReceiver(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(!running){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                //接收并处理数据
                try{
                    int exp_size = 0 ;
                    byte[] broken_data = null;
                    boolean is_brokend = false;
                    while(running){
                        // A fresh buffer per pass holds any stored partial bytes followed by this
                        // read.
                        GrowableBuffer growbuffer = new GrowableBuffer(bufferSize);
                        ByteBuffer rc_buf = ByteBuffer.allocate(bufferSize);
                        int byteReads = 0;
                        // When a partial frame is stored, only exp_size more bytes are requested,
                        // the amount still missing. If fewer arrive, exp_size shrinks and the
                        // combined bytes become the new stored part: 10 stored with exp_size 6
                        // plus a 4-byte read leaves exp_size 2.
                        if(is_brokend && broken_data != null && broken_data.length > 0 && exp_size > 0 ){
                            ByteBuffer c_rc_buf = ByteBuffer.allocate(exp_size);
                            byteReads = httpChannel.read(c_rc_buf);
                            if(byteReads>0){
                                growbuffer.append(broken_data,broken_data.length);
                                growbuffer.append(c_rc_buf.array(),byteReads);

                                if(exp_size > byteReads){
                                    exp_size = exp_size - byteReads;
                                    broken_data = growbuffer.copyRange(0,growbuffer.size);
                                    Log.i("HTTP","--再次接受数据不够，还需要继续");
                                    continue;
                                }else{
                                    is_brokend = false;
                                    broken_data = null;
                                    exp_size = 0;
                                    //清空缓冲
                                }
                            }else{
                                Log.e("HTTP","服务器断开！！！！！！！！！！！");
                            }

                        }else{
                            byteReads = httpChannel.read(rc_buf);
                            if (byteReads > 0)
                                growbuffer.append(rc_buf.array(),byteReads);
                        }
                        if(byteReads < 0){
                            Log.e("HTTP","VPN服务器断开！！！！！！！！！！");
                            shutdown(STOP_VPN_SERVER);
                        }else{
                            //制造一个副本，准备对副本进行解密
                            byte[] copy_data = growbuffer.getBytes();
                            decodeBytes(copy_data,growbuffer.size);
                            int start_index = 0;
                            int dataSize = growbuffer.size;
                            while(start_index < dataSize){
                                int remain_size = dataSize - start_index;
                                // Fewer than 16 bytes cannot hold the header and size field. They
                                // are stored, and exp_size is the shortfall to 16: 10 remaining
                                // bytes give exp_size 6.
                                if(remain_size <16){
                                    broken_data = new byte[remain_size];
                                    System.arraycopy(copy_data,start_index,broken_data,0,remain_size);
                                    encodeBytes(broken_data,remain_size);
                                    is_brokend = true;
                                    exp_size = 16-remain_size;
                                    break;
                                }else if(remain_size >= 16){
                                    byte[] headerData = new byte[8];
                                    System.arraycopy(copy_data,start_index,headerData,0,8);
                                    int read_index = start_index+8;
                                    if(isValidHeader(headerData)){
                                        byte[] sizeBytes = new byte[4];
                                        System.arraycopy(copy_data,read_index,sizeBytes,0,4);
                                        int expect_data_size = ByteConverter.bytesToInt(sizeBytes);
                                        read_index = read_index+4;
                                        String log_msg = "解析数据包长度应该为 "+expect_data_size+" 剩下 "+remain_size;
                                        Log.i("HTTP",log_msg);
                                        // A size above 40960 or below 0 stops the scan of this
                                        // buffer. Its remaining bytes are dropped, since no
                                        // partial state is saved.
                                        if(expect_data_size > bufferSize*2 || expect_data_size < 0){//数据包太大？不合法
                                            log_msg = "ERROR！！！！数据包太大！！！！！！！！！！";
                                            Log.e("HTTP",log_msg+" "+expect_data_size);
                                            break;
                                        }
                                        // A declared size of 300 with 120 bytes remaining stores
                                        // those 120 bytes and asks for 180 more.
                                        if(remain_size < expect_data_size){
                                            Log.i("HTTP","---------数据包不完整，接受更多数据");
                                            broken_data = new byte[remain_size];
                                            System.arraycopy(copy_data,start_index,broken_data,0,remain_size);
                                            encodeBytes(broken_data,remain_size);
                                            is_brokend = true;
                                            exp_size = expect_data_size-remain_size;
                                            break;
                                        }
                                        //恢复数据
                                        byte[] httpType = new byte[2];
                                        byte[] httpTransType = new byte[2];
                                        byte[] hostLen = new byte[2];
                                        System.arraycopy(copy_data,read_index,httpType,0,2);
                                        read_index = read_index+2;
                                        ByteConverter.bytesToShort(httpType);

                                        System.arraycopy(copy_data,read_index,httpTransType,0,2);
                                        read_index = read_index+2;
                                        ByteConverter.bytesToShort(httpTransType);

                                        System.arraycopy(copy_data,read_index,hostLen,0,2);
                                        short hostlenInt = ByteConverter.bytesToShort(hostLen);
                                        read_index = read_index+2;
                                        //读取Host字符串
                                        byte[] hostContent = new byte[hostlenInt];
                                        System.arraycopy(copy_data,read_index,hostContent,0,hostlenInt);
                                        read_index = read_index+hostlenInt;

                                        byte[] contentSize = new byte[4];
                                        System.arraycopy(copy_data,read_index,contentSize,0,4);
                                        read_index = read_index+4;

                                        int contentLen = ByteConverter.bytesToInt(contentSize);

                                        if(contentLen > bufferSize*2 || contentLen <0){//数据包太大？不合法
                                            log_msg = "不合法的http长度，太大";
                                            Log.e("HTTP",log_msg);
                                            break;
                                        }

                                        byte[] print_datas = new byte[200];
                                        int s_log_size = contentLen<=200 ? contentLen :200;
                                        System.arraycopy(copy_data,read_index,print_datas,0,s_log_size);
                                        read_index = read_index+contentLen;

                                        Log.i("HTTP","----------服务器响应内容长度 "+contentLen+" bytes  "+ new String(print_datas));
                                        byte [] endSign = new byte[8];
                                        System.arraycopy(copy_data,read_index,endSign,0,8);
                                        // A frame with a valid trailer ends the session. The
                                        // thrown exception reaches the outer catch, which calls
                                        // shutdown.
                                        if(isValidTrailer(endSign,8)){
                                            Log.i("HTTP","扫描到一个http包");
                                            //不支持转发http包，抛出异常后断开连接
                                            throw new NullPointerException();
                                        }else{
                                            Log.e("HTTP","ERROR!!!!!!!!!尾部解析失败！！，错误数据包 ,host "+ new String(hostContent));
                                        }
                                    }else{
                                        Log.e("HTTP","ERROR！！！！！！！！！！！！！！头部扫描失败");
                                    }
                                }
                                // start_index advances one byte per pass whether or not a header
                                // matched. A bad trailer therefore leads to rescanning from the
                                // next byte.
                                start_index++;
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e("HTTP","VPN服务器主动断开！！！！");
                    shutdown(STOP_VPN_SERVER);
                }
            }
        }).start();
    }
    /**
     * Polls running once a second, so the TCP pump starts only after establish() has succeeded.
     */
    private  void startTcpRelay(){
        //等待VPN建立后启动TCP接收
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(!running){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                serviceInstance.startTcpRelayLoop();
            }
        }).start();
    }
    /**
     * Same wait for running before the UDP receive pump starts.
     */
    private void startUdpRelay(){
        //等待VPN建立后启动UDP接收
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(!running){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                serviceInstance.runUdpPump();
            }
        }).start();
    }

    /**
     * In TCP mode, exchanges the address request over tcpChannel and publishes the reply in
     * tunAddress for startVpn's polling loop. It then waits for tunFd and forwards tun packets to
     * the server for the rest of the session.
     */
    private void fetchTunIpOverTcp(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    SharedPreferences settingsPrefs = getSharedPreferences("Setting_VPN", Context.MODE_PRIVATE);
                    int serverType = settingsPrefs.getInt("VPNSetting_Server_Type", 0);
                    if(serverType == 1 && tcpChannel != null){//是TCP模式,连接TCP获取地址
                        //阻塞模式
                        tcpChannel.configureBlocking(true);
                        String str = "GET_TUN_IP\n"+settingsPrefs.getString("VPNSetting_Server_Final", "")+"\0";
                        byte[] strbytes = str.getBytes();
                        encodeBytes(strbytes,strbytes.length);
                        int byteReads = tcpChannel.write(ByteBuffer.wrap(strbytes));
                        if (byteReads > 0) {
                            ByteBuffer rc_buf = ByteBuffer.allocate(155 * 1000);
                            int byte_read = tcpChannel.read(rc_buf);
                            if(byte_read <0) {
                                Log.e(LOG_TAG, "获取ip失败");
                                setStatus(VpnStatus.VPNStatu_Failed_Assing_ip_failed);
                                return;
                            }
                            byte[] datas = rc_buf.array();
                            decodeBytes(datas, byte_read);
                            String tun_ip = new String(datas, 0, byte_read);
                            Log.e(LOG_TAG, "获取分配的ip " + tun_ip);
                            // startVpn's polling loop sees this assignment and goes on to build
                            // the interface.
                            tunAddress = tun_ip;
                        }
                    }
                    int waitTick = 0;
                    // startVpn assigns tunFd only after it sees tunAddress, so this waits up to 5
                    // s more for the interface.
                    while (tunFd == null && waitTick < 5) {
                        waitTick++;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if(tunFd == null){
                        setStatus(VpnStatus.VPNStatu_Server_Start_Failed);
                        shutdown(STOP_VPN_SERVER);
                        //关闭前台服务
                        stopForeground(true);
                        return ;
                    }
                    int MAX_PACKET_SIZE = 1500;
                    // Each read of tunFd yields outbound IP data. Packets that IpPacketParser
                    // rejects (null) are dropped.
                    FileInputStream in = new FileInputStream(tunFd.getFileDescriptor());
                    tunOut = new FileOutputStream(tunFd.getFileDescriptor());
                    IpPacketParser ipParser = new IpPacketParser();
                    byte[] buffer = new byte[MAX_PACKET_SIZE];
                    while (running) {
                        int length = in.read(buffer);
                        if (length > 0) {
                            IpPacketParser.IpPacket packet = ipParser.parse(buffer, length);
                            if (packet == null) continue;
                            if (tcpChannel != null) {//tcp模式
                                //数据加密 然后转发
                                //加密
                                encodeBytes(packet.data, packet.length);
                                // Frame layout, also used by startTunUdpForwarder: header at 0-7,
                                // length at 8-9 (packet length + 20), session id at 10-11, then
                                // the encoded packet and an 8-byte trailer. A 60-byte packet gives
                                // an 80-byte frame with the trailer at 72-79.
                                short new_data_len = (short)(packet.length+18+2);
                                byte[] rw_data = new byte[new_data_len];
                                //头部添加头部伪装信息 添加序列8
                                byte[] right_data = createRightShiftSeq();
                                byte[] left_data = createLeftShiftSeq();
                                System.arraycopy(right_data,0,rw_data,0,8);
                                byte[] shortbytes = ByteConverter.shortToBytes(new_data_len);
                                System.arraycopy(shortbytes,0,rw_data,8,2);
                                System.arraycopy(sessionId,0,rw_data,8+2,2);
                                System.arraycopy(packet.data,0,rw_data,8+2+2,packet.length);//添加数据
                                System.arraycopy(left_data,0,rw_data,packet.length+8+2+2,8);//添加序列8
                                // bytesUp adds the count write() reports, which includes the 20
                                // framing bytes.
                                if (packet.length + 20 > 0) {
                                    int bytesWritten = tcpChannel.write(ByteBuffer.wrap(rw_data));
                                    bytesUp = bytesUp + bytesWritten;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An I/O error in either the address exchange or the forwarding loop ends the
                    // session with the read/send failure status.
                    setStatus(VpnStatus.VPNStatu_Failed_ReadSendData_Failed);
                    shutdown(STOP_VPN_SERVER);
                }
            }
        }).start();
    }
    /**
     * UDP counterpart of the TCP forwarder. It reads packets from tunFd, frames them the same way
     * and sends each as one datagram to serverip:serverPort. Its loop has no running check and
     * ends only when a read, parse or send throws.
     */
    private void startTunUdpForwarder() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int MAX_PACKET_SIZE = 1500;
                FileInputStream in = new FileInputStream(tunFd.getFileDescriptor());
                tunOut = new FileOutputStream(tunFd.getFileDescriptor());
                IpPacketParser ipParser = new IpPacketParser();
                byte[] buffer = new byte[MAX_PACKET_SIZE];
                try {
                    while (true) {
                        int length = in.read(buffer);
                        if (length > 0) {
                            IpPacketParser.IpPacket packet = ipParser.parse(buffer, length);
                            if (packet == null) continue;
                            if (udpSocket != null) {//udp模式
                                //数据加密 然后转发
                                //加密
                                encodeBytes(packet.data, packet.length);
                                short new_data_len = (short)(packet.length+18+2);
                                byte[] rw_data = new byte[new_data_len];
                                //头部添加头部伪装信息 添加序列8
                                byte[] right_data = createRightShiftSeq();
                                byte[] left_data = createLeftShiftSeq();
                                System.arraycopy(right_data,0,rw_data,0,8);
                                byte[] shortbytes = ByteConverter.shortToBytes(new_data_len);
                                System.arraycopy(shortbytes,0,rw_data,8,2);
                                System.arraycopy(sessionId,0,rw_data,8+2,2);
                                System.arraycopy(packet.data,0,rw_data,8+2+2,packet.length);//添加数据
                                System.arraycopy(left_data,0,rw_data,packet.length+8+2+2,8);//添加序列8
                                int length_of_data = packet.length + 20;
                                if (length_of_data > 0) {
                                    DatagramPacket datagram = new DatagramPacket(rw_data, length_of_data,
                                            InetAddress.getByName(serverip), serverPort);
                                    udpSocket.send(datagram);
                                    // Counts the full datagram, so each packet adds its length
                                    // plus 20.
                                    bytesUp = bytesUp + length_of_data;
                                    Log.d(LOG_TAG,"发送"+length_of_data+" bytes");

                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.i(LOG_TAG, e.toString());
                }
            }
        }).start();
    }
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Posts or replaces the foreground notification with id 1 and the given text. IMPORTANCE_LOW
     * and IMPORTANCE_HIGH use separate channels. Calling startForeground here keeps the service in
     * the foreground after each status change.
     */
    private void showNotification(String content, int importance) {
        String channelId = "";
        String channelName = "";
        if (importance == NotificationManager.IMPORTANCE_LOW) {
            channelId = "R VPN";
            channelName = "R VPN";
        }
        if (importance == NotificationManager.IMPORTANCE_HIGH) {
            channelId = "R VPN Important";
            channelName = "R VPN Important";
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist only from API 26. Creating a channel that already exists
        // leaves it in place, so this runs on every call.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    importance);
            channel.enableLights(true);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);

            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext()); // 获取Notification实例
        }
        // Without mainActivityClass, the PendingIntent from an earlier call, if any, is reused.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        if (mainActivityClass != null) {
            Intent notificationIntent = new Intent(this, mainActivityClass);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }

        builder.setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(VpnManager.getInstance().label)
                .setLargeIcon(VpnManager.getInstance().largeIcon)
                .setColor(Color.parseColor("#072363"))
                .setContentText(content);
        if (Build.VERSION.SDK_INT >= 23) {
            builder.setSmallIcon(VpnManager.getInstance().icon);
        }

        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        startForeground(1, notification);

    }
    /**
     * The system passes a null intent when it restarts a sticky service after its process was
     * killed. That case is treated as a failed start, not a reconnect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            setStatus(VpnStatus.VPNStatu_Server_Start_Failed);
            stopForeground(true);
            return START_NOT_STICKY;
        }
        // Both stop variants pass their own action to shutdown, which picks the matching
        // notification text.
        if (STOP_VPN_SERVER.equals(intent.getAction()) || (STOP_VPN_SERVER + ".Timeout").equals(intent.getAction())) {
            shutdown(intent.getAction());
            return START_NOT_STICKY;
        } else if (intent.getAction().equals(START_VPN_SERVER))
            startVpn();
            else if (intent.getAction().equals(RESTART_VPN_SERVER)) {
            // "reconnect" makes shutdown skip both the DisConnected status and the stop
            // notifications before setup starts again.
            shutdown("reconnect");//重新连接
                startVpn();
        }
        return START_STICKY;
    }

    /**
     * Subtracts 7 from each of the first len bytes, modulo 256, reversing encodeBytes. For
     * example, 0x03 becomes 0xFC and 0x0A becomes 0x03.
     */
    void decodeBytes(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            data[i] = (byte) ((data[i] - 7) < 0 ? ((data[i] - 7)+256) : (data[i] - 7));
        }
    }

    /**
     * The system calls this when VPN permission is withdrawn, for example when another VPN takes
     * over. shutdown then releases the interface and sockets.
     */
    @Override
    public void onRevoke() {
        super.onRevoke();
        shutdown(STOP_VPN_SERVER);
    }

    /**
     * Can run on an already stopped service. Null fields are skipped, and wasRunning suppresses
     * the stop notifications when nothing was running.
     */
    public void shutdown(String action) {
        try {
            boolean wasRunning = running;
            // running is cleared before anything is closed, so loops that test it exit on their
            // next check.
            running = false;
            try {
                if (tunFd != null) {
                    tunFd.close();
                    tunFd = null;
                }
                if (tcpChannel != null) {
                    tcpChannel.close();
                    tcpChannel = null;
                }
                if (httpChannel != null) {
                    httpChannel.close();
                    httpChannel = null;
                }
                if (udpSocket != null) {
                    udpSocket.close();
                    udpSocket = null;
                }
                if (!action.equals("reconnect"))
                    setStatus(VpnStatus.VPNStatu_DisConnected);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Shown after the status, whose "Disconnected" notification would replace them.
            if (wasRunning) {
                if (action.equals(STOP_VPN_SERVER))
                    showNotification("Tap To Connect", NotificationManager.IMPORTANCE_LOW);
                if (action.equals(STOP_VPN_SERVER + ".Timeout"))
                    showNotification("VPN disconnected due to no connection time", NotificationManager.IMPORTANCE_HIGH);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds 7 to each of the first len bytes in place, and the cast to byte wraps, so 0xFE becomes
     * 0x05. Requests, stored HTTP fragments and outbound packets all pass through it.
     */
    void encodeBytes(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            data[i] = (byte) ((data[i] + 7) > 0xff ? ((data[i] + 7) - 256) : (data[i] + 7));
        }
    }

    /**
     * setStatus(Connected) resets both counters. bytesDown counts decoded bodies written to the
     * tun; bytesUp counts framed bytes sent.
     */
    public long getBytesDown() {
        return bytesDown;
    }

    public long getBytesUp() {
        return bytesUp;
    }

    /**
     * Accepts only when all 7 neighbouring pairs follow the createLeftShiftSeq rule: the next byte
     * equals the previous shifted left and truncated, or 1 if that is 0. The first byte is free.
     * For example, 6, 12, 24, 48, 96, 0xC0, 0x80, 0x01 gives count 7.
     */
    boolean isValidTrailer(byte[] trailer,int len){
        if(len != 8)
            return false;
        int count = 0;
        for(int i=0;i<len;i++){
            byte cval = trailer[i];
            if(i == len-1){//最后一个字节没有后继，跳过
                continue;
            }else{
                byte nv =(byte)(cval<<1);
                nv = nv == 0 ? (byte)0x01:nv;
                byte nnv = trailer[i+1];
                if(nnv == nv){
                    count ++;
                }
            }
        }
        return (count == 7);
    }
    /**
     * Same check with a right shift and 0x80 replacement, taking the length from the array. The
     * HTTP receiver uses it.
     */
    boolean isValidHeader(byte[] header){
        int len = header.length;
        if(len != 8){
            return false;
        }
        int count = 0;
        for(int i=0;i<len;i++){
            byte cval = header[i];
            if(i == len-1){//最后一个字节没有后继，跳过
                continue;
            }else{
                byte nv =(byte)(cval>>1);
                nv = nv == 0 ? (byte) 0x80:nv;
                byte nnv = header[i+1];
                if(nnv == nv){
                    count ++;
                }
            }
        }
        return (count == 7);
    }
    /**
     * Same right-shift rule with an explicit length, used by both frame pumps. For example, 49,
     * 24, 12, 6, 3, 1, 0x80, 0xC0 passes, while a changed byte breaks at least one pair and drops
     * count below 7.
     */
    boolean isValidHeaderPrefix(byte[] header,int len) {
        if (len != 8) {
            return false;
        }
        int count = 0;
        for (int i = 0; i < len; i++) {
            byte cval = header[i];
            if (i == len - 1) {//最后一个字节没有后继，跳过
                continue;
            } else {
                byte nv = (byte) (cval >> 1);
                nv = nv == 0 ? (byte) 0x80 : nv;
                byte nnv = header[i + 1];
                if (nnv == nv) {
                    count++;
                }
            }
        }
        return (count == 7);
    }
    /**
     * Sends up to 3 encoded "TEST" probes and returns the mean round trip in milliseconds over the
     * probes that got a reply. The port is random in 2000..2099, or 3000..3099 for type 1, and
     * each probe waits at most 1.5 s. For example, replies after 40 and 60 ms plus one timeout
     * give 100/2 = 50.
     */
    public  int measureLatency(String ip,int serverType){
        // The port is picked once per call, so all three probes go to the same port.
        int remote_port = Math.abs(new Random(System.currentTimeMillis()).nextInt())%100+2000;
        if(serverType == 1){
            remote_port = Math.abs(new Random(System.currentTimeMillis()).nextInt())%100+3000;
        }
        int probesLeft = 3;
        int totalMillis = 0;
        int answered = 0;
        while(probesLeft > 0){
            probesLeft--;
            DatagramSocket socket = null;
            try {
                long start_t = System.currentTimeMillis();
                int rc_size = 1500;
                socket = new DatagramSocket();
                byte[] request = "TEST\0".getBytes();
                encodeBytes(request,request.length);
                // 创建一个DatagramPacket对象，用于发送数据
                DatagramPacket dp = new DatagramPacket(request, request.length,
                        InetAddress.getByName(ip), remote_port);
                socket.send(dp);
                byte[] backData = new byte[rc_size];
                // 创建一个DatagramPacket对象，用于接收服务器端响应的数据
                DatagramPacket backdp = new DatagramPacket(backData, rc_size);
                socket.setSoTimeout(1500);
                socket.receive(backdp);
                if(backData.length > 0){
                    long used_t = System.currentTimeMillis()-start_t;
                    totalMillis = (int)(totalMillis+used_t);
                    answered++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG,"测速失败，接收超时或者异常"+ip+" "+e.toString());
            } finally {
                if (socket != null) socket.close();
            }
        }
        // With no replies, totalMillis stays 0 and the divisor is clamped to 1, so the result is 0
        // rather than a division error.
        return totalMillis/Math.max(answered, 1);
    }
    }
