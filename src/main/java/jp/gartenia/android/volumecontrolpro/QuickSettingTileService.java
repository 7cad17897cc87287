/*
 * Quick Settings tile that mirrors VolumeMuteController.isMuted: the tile is active when muted and
 * inactive otherwise. Tapping it opens NotifiClickActivity3. The state is refreshed when the panel
 * starts or stops listening, when the tile is added, and on each start command.
 */
package jp.gartenia.android.volumecontrolpro;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingTileService extends TileService {
    @Override
    public void onStartListening() {//クイック設定を開いたたときに
        refreshTile();
    }

    @Override
    public void onStopListening() {//クイック設定を閉じたときに
        refreshTile();
    }

    @Override
    public void onTileAdded() {//追加したときに
        refreshTile();
    }

    @Override
    public void onTileRemoved() {//削除したときに

    }

    @Override
    public void onClick() {
        try {
            // Launching from a service context requires NEW_TASK.
            Intent intent = new Intent(getApplicationContext(), NotifiClickActivity3.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void refreshTile() {
        try {
            // getQsTile can return null, for example outside the listening window, so the update
            // is skipped then.
            Tile tile = this.getQsTile();
            if (tile != null) {
                if (!VolumeMuteController.isMuted(getApplicationContext())) {
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.updateTile();
                } else {
                    tile.setState(Tile.STATE_ACTIVE);
                    tile.updateTile();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Tile tile = this.getQsTile();
            if (tile != null) {
                if (!VolumeMuteController.isMuted(getApplicationContext())) {
                    tile.setState(Tile.STATE_INACTIVE);
                    tile.updateTile();
                } else {
                    tile.setState(Tile.STATE_ACTIVE);
                    tile.updateTile();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // After this one refresh, the started service stops itself.
        stopSelf();
        return START_STICKY;
    }
}
