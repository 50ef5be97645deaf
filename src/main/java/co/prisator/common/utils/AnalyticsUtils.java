/*
 * Converts app values into the strings sent as analytics properties. These include bucket labels
 * for durations, play time, friend counts and delays, UTC timestamps, and JSON encodings. It also
 * builds a filtered map of a video's properties, with sender and recipient details taken from the
 * message and its conversation. The bucket methods differ in which bound of each range is
 * inclusive, so labels with the same numbers do not always split at the same value.
 */
package co.prisator.common.utils;

import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.models.VideoType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class AnalyticsUtils {
	private static final Logger Log = LoggerFactory
			.getLogger(AnalyticsUtils.class);

	/**
	 * Lower bound inclusive, upper exclusive: 5 gives "5-15", 3600 gives "3600+", and negatives
	 * fall into "0-5".
	 */
	public static String getVideoDurationBucket(long seconds) {
		if (seconds < 5) {
			return "0-5";
		} else if (seconds < 15) {
			return "5-15";
		} else if (seconds < 30) {
			return "15-30";
		} else if (seconds < 60) {
			return "30-60";
		} else if (seconds < 120) {
			return "60-120";
		} else if (seconds < 300) {
			return "120-300";
		} else if (seconds < 600) {
			return "300-600";
		} else if (seconds < 1800) {
			return "600-1800";
		} else if (seconds < 3600) {
			return "1800-3600";
		} else {
			return "3600+";
		}
	}

	/**
	 * Zero or negative gives "0"; otherwise lower bound inclusive, so 9.99 gives "0-10", 10 gives
	 * "10-20" and 50 gives ">50".
	 */
	public static String getVideoPlayTimeBucket(double seconds) {
		if (seconds <= 0) {
			return "0";
		} else if (seconds < 10) {
			return "0-10";
		} else if (seconds < 20) {
			return "10-20";
		} else if (seconds < 30) {
			return "20-30";
		} else if (seconds < 40) {
			return "30-40";
		} else if (seconds < 50) {
			return "40-50";
		} else {
			return ">50";
		}
	}

	/**
	 * Below 5 the exact count is returned, so -1 gives "-1". From 5 up, upper bounds are
	 * inclusive: 10 gives "5-10", 11 gives "10-20", 1001 gives "1000+".
	 */
	public static String getFindFriendsCountBucket(int count) {
		if (count < 5) {
			return ((Integer) count).toString();
		} else if (count <= 10) {
			return "5-10";
		} else if (count <= 20) {
			return "10-20";
		} else if (count <= 50) {
			return "20-50";
		} else if (count <= 100) {
			return "50-100";
		} else if (count <= 1000) {
			return "100-1000";
		} else {
			return "1000+";
		}
	}

	/**
	 * Lower bound inclusive, upper exclusive: 10 gives "10-50", 2999 gives "2000-3000".
	 */
	public static String getFingerprintDelayBucket(long milliseconds) {
		if (milliseconds < 10) {
			return "0-10";
		} else if (milliseconds < 50) {
			return "10-50";
		} else if (milliseconds < 100) {
			return "50-100";
		} else if (milliseconds < 500) {
			return "100-500";
		} else if (milliseconds < 1000) {
			return "500-1000";
		} else if (milliseconds < 2000) {
			return "1000-2000";
		} else if (milliseconds < 3000) {
			return "2000-3000";
		} else {
			return "3000+";
		}
	}

	/**
	 * A new formatter per call keeps concurrent calls apart, since a SimpleDateFormat holds
	 * mutable state. The output is UTC with no milliseconds and no zone suffix.
	 */
	public static String dateString(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
				Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	public static JSONArray listToJson(List vals) {
		return new JSONArray(vals);
	}

	/**
	 * Mutates the caller's map: null-valued entries are removed and Date values are replaced by
	 * UTC strings. A null map returns null. Dates are collected and put back only after the loop,
	 * because adding during iteration would break the iterator, while removal through it is
	 * allowed.
	 */
	public static JSONObject mapToJson(Map vals) {
		if (vals != null) {
			// Do an iteration over the map to find all entries that were null
			// and
			// entries that need encoding
			HashMap<Object, String> encodeList = null;
			Iterator<Map.Entry<Object, Object>> entryIterator = vals.entrySet()
					.iterator();
			while (entryIterator.hasNext()) {
				Map.Entry<Object, Object> entry = entryIterator.next();
				if (entry.getValue() == null) {
					// If there is a null value we want to remove it
					entryIterator.remove();
				} else if (entry.getValue() instanceof Date) {
					// If we find a Date we need to encode it
					if (encodeList == null) {
						encodeList = new HashMap<Object, String>();
					}
					encodeList.put(entry.getKey(),
							dateString((Date) entry.getValue()));
					// Remove the value that needs encoding
					entryIterator.remove();
				}
			}
			if (encodeList != null) {
				vals.putAll(encodeList);
			}
			return new JSONObject(vals);
		}
		return null;
	}

	/**
	 * Builds every known property, then copies only the requested names that have non-null values.
	 * VideoID is added even if not requested, and a null video yields an empty map.
	 */
	public static Map<String, String> getVideoProperties(final Video video, final Message message,
                                final String... properties) {
        HashMap<String, String> map = null;
        if (video != null) {
            HashMap<String, String> videoProperties = new HashMap<String, String>(){
                {
                    put("VideoID", video.getXID());
                    put("Camera", video.isFrontCamera() ? "front" : "rear");
                    put("Local", Boolean.toString(video.getVideoDownloadState() == Video.VideoDownloadState.COMPLETE));
                    // Milliseconds are truncated to whole seconds, so 14999 ms becomes 14 and
                    // gives "5-15".
                    put("DurationBucket", getVideoDurationBucket(video.getDurationMs() / 1000));
                    // Requires the video to have an mp4 type; getting the upload flags
                    // dereferences it.
                    VideoType mp4 = video.getVideoType("mp4");
                    put("UploadComplete", Boolean.toString(mp4.isUploadComplete()));
                    put("ReadyToPlay", Boolean.toString(mp4.isUploadComplete()));
                    if (message != null) {
                        User creator = message.getCreator();
                        if (creator != null) {
                            put("Own", Boolean.toString(creator.isCurrentUser()));
                            put("SenderID", creator.getXID());
                        }
                        Conversation conversation = message.getConversation();
                        if (conversation != null) {
                            List<User> users = conversation.getUsers();
                            put("GroupMembers", createMemberListString(users));
                            List<String> recipients = new ArrayList<String>();
                            for (User recipient : users) {
                                recipients.add(recipient.getXID());
                            }
                            // RecipientID is a JSON array string of every conversation member's
                            // id, the sender not excluded.
                            put("RecipientID", AnalyticsUtils.listToJson(recipients).toString());
                        }
                    }
                }
            };
            map = new HashMap<String, String>();
            for (String property : properties) {
                if (videoProperties.get(property) != null) {
                    map.put(property, videoProperties.get(property));
                }
            }
            // Always include video id
            map.put("VideoID", videoProperties.get("VideoID"));
        } else {
            Log.warn("getVideoProperties called with null Video");
            map = new HashMap<String, String>();
        }
        return map;
    }

	/**
	 * Each member becomes a JSON object with Name, Phone and Registered, and the list is returned
	 * as a JSON array string.
	 */
	public static String createMemberListString(List<User> members) {
		ArrayList<HashMap<String, String>> memberList = new ArrayList<HashMap<String, String>>();
		for (final User member : members) {
			memberList.add(new HashMap<String, String>() {
				{
					put("Name", member.getFullName());
					put("Phone", member.getPhone());
					put("Registered", Boolean.toString(member.isRegistered()));
				};
			});
		}
		return listToJson(memberList).toString();
	}
}
