// Stand-in for the app's playback service, which is not part of this code: it only keeps the
// playlist that the playlist manager hands it.
package did.chicapps.cnco;

public class AudioService {

	static volatile Playlist playlist;

	public static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	public static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
	
}
