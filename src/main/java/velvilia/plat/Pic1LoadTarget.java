/*
 * Pic1LoadTarget forwards Picasso's three callbacks to one ImageView: the placeholder first, then
 * the loaded bitmap or the error drawable. Setting itself as the view's tag in the constructor
 * ties its lifetime to the view. A later target built for the same view replaces it as the tag.
 */
package velvilia.plat;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Puts the offer's first picture into mPic1View. Picasso holds a target only weakly, so the view
 * keeps it (as its tag) until the picture is there.
 */
class Pic1LoadTarget implements Target {
	private final ImageView view;

	Pic1LoadTarget(VelviliaFmtDetailInstall install) {
		this(install.mPic1View);
	}

	Pic1LoadTarget(ImageView view) {
		this.view = view;
		// Without this strong reference the target could be collected before Picasso delivers the
		// bitmap.
		view.setTag(this);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		view.setImageBitmap(bitmap);
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		view.setImageDrawable(errorDrawable);
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		view.setImageDrawable(placeHolderDrawable);
	}
}
