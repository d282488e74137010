package velvilia.plat;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Puts the offer's first picture into mPic1View. Picasso holds a target only weakly, so the view
 * keeps it (as its tag) until the picture is there.
 */
class Pic1LoadTarget implements Target {
	private final VelviliaFmtDetailInstall install;

	Pic1LoadTarget(VelviliaFmtDetailInstall install) {
		this.install = install;
		install.mPic1View.setTag(this);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		install.mPic1View.setImageBitmap(bitmap);
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		install.mPic1View.setImageDrawable(errorDrawable);
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		install.mPic1View.setImageDrawable(placeHolderDrawable);
	}
}
