package org.cocos2dx.lib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The storage entries of the device's vold mount table, lines of the form
 * "dev_mount <label> <mount_point> <part> <sysfs_path>"; the first is internal, the second external.
 */
public class Dev_MountInfo {
	static String VOLD_FSTAB = "/system/etc/vold.fstab";

	private final ArrayList<DevInfo> mDevInfos = new ArrayList<DevInfo>();

	/**
	 * Reads the table anew; null where it can't be read.
	 */
	public static Dev_MountInfo getInstance() {
		Dev_MountInfo info = new Dev_MountInfo();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(VOLD_FSTAB));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// For example, "dev_mount sdcard /mnt/sdcard auto /devices/x" splits into five
					// fields, and fields[2], "/mnt/sdcard", is kept. Lines with fewer fields or
					// another first word are skipped.
					String[] fields = line.trim().split("\\s+");
					if (fields.length >= 5 && fields[0].equals("dev_mount")) {
						info.mDevInfos.add(new DevInfo(fields[2]));
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return null;
		}
		return info;
	}

	public DevInfo getExternalInfo() {
		// Null unless at least two entries were read; entries keep the file's order.
		return mDevInfos.size() > 1 ? mDevInfos.get(1) : null;
	}

	public static class DevInfo {
		private final String mount_point;

		DevInfo(String mount_point) {
			this.mount_point = mount_point;
		}

		/**
		 * The storage directory, which is where the volume is mounted.
		 */
		public String getPath() {
			return mount_point;
		}
	}
}
