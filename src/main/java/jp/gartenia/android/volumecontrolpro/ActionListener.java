/*
 * Callback contract with one hook for an action starting and one for it stopping.
 */
package jp.gartenia.android.volumecontrolpro;

public interface ActionListener {
    void onActionStop();
    void onActionStart();
}
