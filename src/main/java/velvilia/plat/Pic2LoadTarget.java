package velvilia.plat;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Puts the offer's second picture into mPic2View. Picasso holds a target only weakly, so the view
 * keeps it (as its tag) until the picture is there.
 */
class Pic2LoadTarget implements Target {
	private final VelviliaFmtDetailInstall install;

	Pic2LoadTarget(VelviliaFmtDetailInstall install) {
		this.install = install;
		install.mPic2View.setTag(this);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		install.mPic2View.setImageBitmap(bitmap);
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		install.mPic2View.setImageDrawable(errorDrawable);
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		install.mPic2View.setImageDrawable(placeHolderDrawable);
	}
}
