/*
 * Wraps native counter calls from the nativeperfmon2 library, which the constructor loads, so no
 * native method can run before an instance exists. initalizeCounters calls initalize and then one
 * start, read, stop cycle whose value is dropped.
 */
package usi.hpc;

public class PerfMon2 {
     
    // native methods of the nativeperfmon2 library
    public native void initalize();
    public native void setevent(long event);
    public native void start();
    public native long readctr();
    public native void stop();
    public native long readread(long event);
    public native long readstop(long event);
    public native long startread(long event);
    public native long startstop(long event);
    
    public PerfMon2(){
         
        System.loadLibrary("nativeperfmon2");
    }
    
    public void initalizeCounters() {
        
        initalize();
        start();
        readctr();
        stop();
    }
}
