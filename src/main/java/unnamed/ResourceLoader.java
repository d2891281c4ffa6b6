/*
 * Runs one background job per thread, chosen by mode. The URL constructor leaves mode at 0, so run
 * pushes the URL onto the VM. The font constructor sets -1, so run asks the font's
 * downloader for an image using three values taken from the font. Pushing first waits for the
 * static loaded and eulaAgreed flags.
 */
package unnamed;

import com.opera.mini.android.AndroidFont;

/**
 * This class implements a thread which either downloads an image
 * or pushes a string to the VM.
 */
public final class ResourceLoader extends Thread {

    /**
     * The mode of the resource loader: -1 downloads an image, any other
     * value pushes the URL to the VM.
     */
    public int mode;

    /** AndroidFont instance that creates this resource loader. */
    public AndroidFont font;

    /** URL to push to the VM. */
    private String url;

    public ResourceLoader(final String url) {
        this.url = url;
    }

    public ResourceLoader(final AndroidFont font) {
        mode = -1;
        this.font = font;
    }

    /**
     * Waits until loading is done and the EULA is agreed, then pushes the
     * URL to the VM.
     */
    private void pushResource() {
        // Polls every 200 ms and ignores interrupts, so interrupting the thread does not end the
        // wait.
        while (!AndroidFont.loaded || !AndroidFont.eulaAgreed) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {}
        }
    
        // The string is created and pushed while the VM lock is held, and
        // dispatchWaitUnlockEntry(0, 2) follows the push.
        AndroidFont.instance.lockVM();
        AndroidFont.vm.apush(AndroidFont.vm.createString(url));
        AndroidFont.instance.dispatchWaitUnlockEntry(0, 2);
    }

    public final void run() {
        // Any mode except -1 pushes the URL, including the 0 left by the URL constructor.
        if(mode != -1) {
            pushResource();
        }
        else {
            AndroidFont.getDecodingDocument(font).downloadImageRequest(AndroidFont.getName(font),
                    AndroidFont.getFileName(font), AndroidFont.getImageMimeType(font));
        }
    }
}
