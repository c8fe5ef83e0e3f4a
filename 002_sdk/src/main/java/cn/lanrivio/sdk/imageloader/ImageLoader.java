package cn.lanrivio.sdk.imageloader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image Loader Interface
 * Defines methods for loading images.
 */
public interface ImageLoader {

    /**
     * Loads a full image from the specified URL into the given ImageView.
     *
     * @param context  The context to use for loading the image.
     * @param imageUrl The URL of the image to load.
     * @param imageView The ImageView where the image will be displayed.
     */
    void loadImage(Context context, String imageUrl, ImageView imageView);

    /**
     * Loads an image from the specified URL and resizes it to the given width and height.
     *
     * @param context The context to use for loading the image.
     * @param imageUrl The URL of the image to load.
     * @param width    The width to resize the image to.
     * @param height   The height to resize the image to.
     * @param imageView The ImageView where the resized image will be displayed.
     */
    void loadResizedImage(Context context, String imageUrl, int width, int height, ImageView imageView);

    /**
     * Loads a GIF image from the specified URL into the given ImageView.
     *
     * @param context The context to use for loading the GIF.
     * @param imageUrl The URL of the GIF to load.
     * @param imageView The ImageView where the GIF will be displayed.
     */
    void loadGif(Context context, String imageUrl, ImageView imageView);

    /**
     * Loads a thumbnail version of the image from the specified URL into the given ImageView.
     *
     * @param context The context to use for loading the thumbnail.
     * @param imageUrl The URL of the thumbnail to load.
     * @param imageView The ImageView where the thumbnail will be displayed.
     */
    void loadThumbnail(Context context, String imageUrl, ImageView imageView);

    /**
     * Pauses any ongoing image loading requests associated with the specified context.
     *
     * @param context The context whose requests should be paused.
     */
    void pauseRequests(Context context);

    /**
     * Resumes any paused image loading requests associated with the specified context.
     *
     * @param context The context whose requests should be resumed.
     */
    void resumeRequests(Context context);

}
