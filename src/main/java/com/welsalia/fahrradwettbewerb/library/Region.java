/*
 * Lists the regions, each with a fixed numeric id. getForPlatformId scans all values for that id
 * and throws a RuntimeException for an unknown one, such as 12.
 */
package com.welsalia.fahrradwettbewerb.library;

public enum Region {
	BUND(1),
	WIEN(2),
	NIEDEROESTERREICH(3),
	OBEROESTERREICH(4),
	SALZBURG(5),
	TIROL(6),
	BURGENLAND(7),
	STEIERMARK(8),
	KAERNTEN(9),
	VORARLBERG(10),
	SUEDTIROL(11);
	
	private int id;
	
	Region(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}
	
	public static Region getForPlatformId(int platformId) {
		for (Region region : Region.values()) {
			if (region.id == platformId) {
				return region;
			}
		}
		throw new RuntimeException("Unrecognized platform id: " + platformId);
	}
	
}
