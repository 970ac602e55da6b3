/*
 * Shows or hides the action bar of the pager's activity according to show; both fields must be set
 * before run is called.
 */
package jp.alvono.android.store.fragment;

class PlayerPagerActionBarRunnable implements Runnable {
    PlayerPager pager;
    boolean show;

    @Override
    public void run() {
        if (this.show) {
            this.pager.getSherlockActivity().getSupportActionBar().show();
        } else {
            this.pager.getSherlockActivity().getSupportActionBar().hide();
        }
    }

}
