/*
 * Wraps native counter calls from the nativeperfctr library, which the constructor loads, so no
 * native method can run before an instance exists. initalizeCounters calls initalize and then one
 * start, read, stop cycle whose value is dropped.
 */
package usi.hpc;

public class PerfCounter {
    
    // native methods of the nativeperfctr library
    public native void initalize();
    public native void setevent(long event);
    public native void start();
    public native long readctr();
    public native void stop();
    public native long readread(long event);
    public native long readstop(long event);
    public native long startread(long event);
    public native long startstop(long event);
    
    
    public PerfCounter(){
         
        System.loadLibrary("nativeperfctr");
    }
    
    public void initalizeCounters() {
        
        initalize();
        start();
        readctr();
        stop();
    }
}
