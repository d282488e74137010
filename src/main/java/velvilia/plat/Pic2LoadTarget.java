/*
 * Pic2LoadTarget only chooses the second image view; all loading behavior is inherited.
 */
package velvilia.plat;

/**
 * Puts the offer's second picture into mPic2View, as Pic1LoadTarget does for the first.
 */
class Pic2LoadTarget extends Pic1LoadTarget {
	Pic2LoadTarget(VelviliaFmtDetailInstall install) {
		super(install.mPic2View);
	}
}
