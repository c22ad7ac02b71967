/*
 * Keeps the files chosen for sharing in one static set per FileCategory. The add methods fill the
 * sets, and the sending side reads them: FileTransferThread checks requests against them, and
 * getSendFiles flattens them into the list a receiver downloads, expanding shared folders.
 * Duplicates are settled by the sets' FileInfo equality. The map and sets are a plain HashMap and
 * HashSets with no locking.
 */
package com.selrorel.server;

import android.text.TextUtils;

import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.tools.FileUtil;
import com.selrorel.tools.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShareList {

	/**
	 * The keys are fixed by the static block and no method adds categories, so get on any other
	 * category returns null.
	 */
	private static Map<FileCategory, Set<FileInfo>> shareInfoMap = new HashMap<FileCategory, Set<FileInfo>>();

	static {
		shareInfoMap.put(FileCategory.Apk, new HashSet<FileInfo>());
		shareInfoMap.put(FileCategory.Doc, new HashSet<FileInfo>());
		shareInfoMap.put(FileCategory.Music, new HashSet<FileInfo>());
		shareInfoMap.put(FileCategory.Video, new HashSet<FileInfo>());
		shareInfoMap.put(FileCategory.Picture, new HashSet<FileInfo>());
		shareInfoMap.put(FileCategory.Other, new HashSet<FileInfo>());
		shareInfoMap.put(FileCategory.Albums, new HashSet<FileInfo>());
		shareInfoMap.put(FileCategory.FileDir, new HashSet<FileInfo>());
	}
	
	
	public static Map<FileCategory, Set<FileInfo>> getShareInfoMap() {
		return shareInfoMap;
	}

	public static void addShareInfo(FileInfo fileInfo) {
		if (fileInfo != null) {
			Set<FileInfo> fileInfoSet = shareInfoMap.get(fileInfo.fileType);
			if (fileInfoSet != null) {
				fileInfoSet.add(fileInfo);
			}
		}
	}

	/**
	 * Unlike addShareInfo, this skips folders in the list.
	 */
	public static void addShareInfos(List<FileInfo> fileInfos) {
		if (fileInfos != null) {
			for(FileInfo info:fileInfos){
				if(!info.IsDir){
					Set<FileInfo> fileInfoSet = shareInfoMap.get(info.fileType);
					if (fileInfoSet != null) {
						fileInfoSet.add(info);
					}
				}
			}
		}
	}
	
	/**
	 * Adds to the given category regardless of each FileInfo's own fileType.
	 */
	public static void addShareInfo(FileCategory category, List<FileInfo> fileInfos) {
		if (fileInfos != null) {
			Set<FileInfo> fileInfoSet = shareInfoMap.get(category);
			if (fileInfoSet != null) {
				fileInfoSet.addAll(fileInfos);
			}
		}
	}
	
	public static void removeShareInfo(FileInfo fileInfo) {
		if (fileInfo != null) {
			Set<FileInfo> fileInfoSet = shareInfoMap.get(fileInfo.fileType);
			if (fileInfoSet != null) {
				fileInfoSet.remove(fileInfo);
			}
		}
	}

	/**
	 * Throws NullPointerException for a category missing from the map.
	 */
	public static void removeShareInfos(FileCategory category) {
		shareInfoMap.get(category).clear();

	}

	/**
	 * Returns the live set, so a caller's changes alter the share list; returns null for a
	 * category missing from the map.
	 */
	public static Collection<FileInfo> getShareInfos(FileCategory category) {
		return shareInfoMap.get(category);
	}

	/**
	 * Concatenates the categories in a fixed order. Albums is not included, so its entries are
	 * neither sent by getSendFiles nor counted by getShareCount.
	 */
	public static Collection<FileInfo> getShareInfos() {
		List<FileInfo> fileInfos = new ArrayList<FileInfo>();
		fileInfos.addAll(getShareInfos(FileCategory.Apk));
		fileInfos.addAll(getShareInfos(FileCategory.Music));
		fileInfos.addAll(getShareInfos(FileCategory.Picture));
		fileInfos.addAll(getShareInfos(FileCategory.Video));
		fileInfos.addAll(getShareInfos(FileCategory.Doc));
		fileInfos.addAll(getShareInfos(FileCategory.FileDir));
		fileInfos.addAll(getShareInfos(FileCategory.Other));
		return fileInfos;
	}

	/**
	 * The files of ShareList as a receiver gets them: a shared folder is its FileDir entry (its
	 * relativePath is its name) followed by each file under it (relativePath is the folder the
	 * file goes into, the shared folder's name first).
	 */
	public static List<FileInfo> getSendFiles() {
		List<FileInfo> files = new ArrayList<FileInfo>();
		for (FileInfo info : getShareInfos()) {
			if (info.IsDir) {
				File file = new File(info.filePath);
				info.relativePath = file.getName();
				files.add(info);
				// Example: a shared folder /s/Photos holding a.jpg and trip/b.jpg gives the Photos
				// entry, then a.jpg with relativePath Photos, then b.jpg with Photos/trip. The
				// shared FileInfo's relativePath is changed in place.
				addFolderFiles(file, file.getName(), files);
			} else {
				files.add(info);
			}
		}
		return files;
	}

	/**
	 * Recurses depth first. listFiles returns null for a non-folder or an unreadable folder, which
	 * ends that branch. Empty subfolders add no entry, so a receiver does not create them.
	 */
	private static void addFolderFiles(File folder, String relativePath, List<FileInfo> files) {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				addFolderFiles(child, relativePath + "/" + child.getName(), files);
			} else {
				FileInfo info = FileUtil.getFileInfo(child);
				// Overrides the fileType FileUtil gave with one derived from the extension.
				info.fileType = Utils.getFileTypeFromExt(Utils.getExtension(child.getName()));
				info.relativePath = relativePath;
				files.add(info);
			}
		}
	}

	/**
	 * Leaves Albums out, as getShareInfos does.
	 */
	public static int getShareCount() {
		return getShareInfos().size();
	}
	
	public static boolean checkShareInfo(FileInfo fileInfo){
		if (fileInfo != null) {
			Set<FileInfo> fileInfoSet = shareInfoMap.get(fileInfo.fileType);
			if (fileInfoSet != null) {
				return fileInfoSet.contains(fileInfo);
			}
		}
		return false;
	}
	
	
	/**
	 * Returns the first match by fileName across categories; with two shared files of the same
	 * name, which one comes back depends on hash order.
	 */
	public static FileInfo getFileInfo(String fileName){
		for(Set<FileInfo> fileInfoSet:shareInfoMap.values()){
			for(FileInfo file :fileInfoSet){
				if(TextUtils.equals(fileName, file.fileName)){
					return file;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Keeps the category sets and only empties them, so the keys stay in place.
	 */
	public static void clearFiles(){
		for(Collection<FileInfo> fileInfoSet:shareInfoMap.values()){
			fileInfoSet.clear();
		}
	}
}
