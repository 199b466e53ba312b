/*
 * Shows the splash layout, then opens MainActivity after 3000 ms on a background thread, or at
 * once when MainActivity has already started. A touch wakes the waiting thread early, and back
 * interrupts it so it returns without opening MainActivity.
 */
package privarel.mybimby;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

public class SplashScreen extends Activity {
	private Thread mSplashThread;
	
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    setContentView(R.layout.splash);
	    
	    if (MainActivity.Started) {
	        finish();
	        Intent mainIntent = new Intent();
            mainIntent.setClass(SplashScreen.this, MainActivity.class);
            startActivity(mainIntent);
	    } else {
	    	mSplashThread =  new Thread(){
				@Override
		   		public void run(){
					try {
						synchronized(this){
							// Inside run, this is the thread object itself, the same monitor that
							// onTouchEvent notifies.
							wait(3000);
						}
					} catch(InterruptedException ex){
						return;
					}
					finish();
					Intent mainIntent = new Intent();
					mainIntent.setClass(SplashScreen.this, MainActivity.class);
					startActivity(mainIntent);
				}
			};
			mSplashThread.start();
	    }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
	    if(event.getAction() == MotionEvent.ACTION_DOWN){
		    // Locking mSplashThread matches the monitor the thread waits on, so notifyAll ends the
		    // 3000 ms wait early.
		    synchronized(mSplashThread){
		        mSplashThread.notifyAll();
		    }
	    }
	    return true;
	}
	
	@Override
	public void onBackPressed() {
		mSplashThread.interrupt();
		finish();
	}
}
