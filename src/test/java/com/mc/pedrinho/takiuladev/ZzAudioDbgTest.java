package com.mc.pedrinho.takiuladev;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ZzAudioDbgTest {
	@Test public void t() throws Exception {
		try { System.out.println("DBG list " + java.util.Arrays.toString(RuntimeEnvironment.getApplication().getAssets().list("")));
		android.content.res.AssetFileDescriptor d = RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav");
		System.out.println("DBG " + d.getLength() + " " + d.getStartOffset());
		} catch (Throwable e) { e.printStackTrace(System.out); }
	}
}
