/*
 * Value holder for an update check: a version state plus the newest version, release note and
 * download link as strings, with getters only and a toString that lists all four.
 */
package com.qualeto.model.domain.mobile;

public class MobileAppUpdateInfo {
	/**
	 * Only three states exist, with no unknown value, so an instance built without a state holds
	 * null here.
	 */
	public enum MobileVersionState {
		NEWEST, SUPPORT, MUST_UPDATE
	}

	private MobileVersionState versionState;
	private String newestVersion;
	private String releaseNote;
	private String downloadUrl;

	/**
	 * Leaves every field null; with no setters, values reach such an instance only by reflection,
	 * as a JSON mapper does.
	 */
	MobileAppUpdateInfo() {}

	public MobileAppUpdateInfo(MobileVersionState versionState, String newestVersion, String releaseNote,
			String downloadUrl) {
		this.versionState = versionState;
		this.newestVersion = newestVersion;
		this.releaseNote = releaseNote;
		this.downloadUrl = downloadUrl;
	}

	public MobileVersionState getVersionState() {
		return versionState;
	}

	public String getNewestVersion() {
		return newestVersion;
	}

	public String getReleaseNote() {
		return releaseNote;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	@Override
	public String toString() {
		return "MobileAppUpdateInfo [versionState=" + versionState + ", newestVersion=" + newestVersion
				+ ", releaseNote=" + releaseNote + ", downloadUrl=" + downloadUrl + "]";
	}
}
