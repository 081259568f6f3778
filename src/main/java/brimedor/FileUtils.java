/*
 * Small file helpers that take a directory path and a file name, log what they do, and report
 * failure as false or null instead of throwing. Writing creates a missing directory and can either
 * append or overwrite. Reading returns the whole file as one string. Deleting reports whether the
 * file was actually removed.
 */
package brimedor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {
	public static boolean fileExists(String directoryPath, String fileName) {
		boolean exists = false;
		// A null directory or file name returns false without touching the filesystem.
		if (directoryPath != null && fileName != null) {
			File file = new File(directoryPath, fileName);
			AppLog.logDebug(file.exists() + " \tfor the file '"
					+ directoryPath + "/" + fileName + "'");
			exists = file.exists();
		}
		return exists;
	}

	public static boolean writeFile(String content, String directoryPath,
			String fileName, boolean isAppend) {
		boolean isSuccess = false;
		AppLog.logDebug("Saving file '" + directoryPath + "/" + fileName + "'.");
		if ((directoryPath != null) && (fileName != null) && content != null) {
			File dir = new File(directoryPath);
			// Missing parent directories are created too; if the directory neither exists nor can
			// be created, false is returned without writing.
			if ((dir.exists()) || (dir.mkdirs())) {
				BufferedWriter writer = null;
				try {
					// With isAppend true the text goes to the end of an existing file; with false
					// the file is truncated first. FileWriter uses the platform default charset.
					writer = new BufferedWriter(new FileWriter(new File(
							directoryPath, fileName), isAppend));
					writer.write(content, 0, content.length());
					// Buffered data may reach disk only at close, so a failing close below turns
					// the result back to false.
					isSuccess = true;
				} catch (Exception e) {
					AppLog.logException("Error in writing", e);
				}
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						AppLog.logException("Error in closing", e);
						isSuccess = false;
					}
				}
			}
		}
		return isSuccess;
	}

	public static String readFile(String directoryPath, String fileName) {
		String contents = null;
		AppLog.logDebug("Reading from '" + directoryPath + "/" + fileName
				+ "'.");
		if ((directoryPath != null) && (fileName != null)) {
			File file = null;
			try {
				file = new File(directoryPath, fileName);
			} catch (Exception e) {
				AppLog.logException("fatal error", e);
				return contents;
			}
			if (!file.exists()) {
				AppLog.logInfo("'" + directoryPath + "/" + fileName
						+ "' doesn't exists");
			} else {
				// readFileContents checks existence again before opening.
				contents = readFileContents(file);
			}
		} else {
			AppLog.logError("invalid parameters");
		}
		return contents;
	}

	private static String readFileContents(File file) {
		String contents = null;
		if (file == null) {
			AppLog.logError("invalid value");
		} else if (!file.exists()) {
			AppLog.logInfo("'" + file.getAbsolutePath() + "' doesn't exists");
		} else {
			BufferedReader reader = null;
			StringBuilder sb = null;
			boolean isSuccess = true;
			try {
				reader = new BufferedReader(new FileReader(file));
			} catch (Exception e) {
				AppLog.logException("Error in opening", e);
				return contents;
			}
			try {
				char[] buffer = new char[4096];
				int readSize = 0;
				sb = new StringBuilder();
				// Reads in chunks of 4096 chars until read returns -1 at end of file. An empty
				// file gives an empty string, not null.
				while ((readSize = reader.read(buffer)) > 0) {
					sb.append(new String(buffer, 0, readSize));
				}
			} catch (Exception e) {
				AppLog.logException("Error in reading the contents", e);
				isSuccess = false;
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					AppLog.logException("Error in closing", e);
					isSuccess = false;
				}
			}
			// Any read or close failure discards partial text and returns null.
			if (isSuccess) {
				contents = sb.toString();
			}
		}
		return contents;
	}

	public static boolean deleteFile(String directoryPath, String fileName) {
		boolean isDeleted = false;
		try {
			// new File treats a null directory path as no parent. A null fileName throws
			// NullPointerException, which is caught below and reported as a failed deletion.
			File file = new File(directoryPath, fileName);
			if (!file.exists()) {
				AppLog.logInfo("'" + directoryPath + "/" + fileName
						+ "', doesn't exist");
				return isDeleted;
			} else {
				// delete() returning false, for example for a non-empty directory, leaves
				// isDeleted false.
				if (file.delete()) {
					AppLog.logDebug("'" + directoryPath + "/" + fileName
							+ "' deleted successfully");
					isDeleted = true;
				}
			}
		} catch (Exception e) {
			AppLog.logException("Error occurred", e);
		}
		// if deletion failed
		if (!isDeleted) {
			AppLog.logDebug("'" + directoryPath + "/" + fileName
					+ "' deletion failed");
		}
		return isDeleted;
	}
}
