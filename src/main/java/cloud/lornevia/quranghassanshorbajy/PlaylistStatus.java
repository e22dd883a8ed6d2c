package cloud.lornevia.quranghassanshorbajy;

/**
 * Status of a playlist manager's most recent operation. The managers store the constant's name in
 * their SharedPreferences and read it back with {@code valueOf}.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	STALE,
	FRESH,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING
}
