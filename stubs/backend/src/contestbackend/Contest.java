// Stands in for the contest backend: the in-memory contest state (fresh from seed.json) and the app's API calls on it.
package contestbackend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The contest state and one method per API call (POST /dashboard/api/&lt;name&gt;). Field names of the seed
 * classes and of the response maps are the JSON keys the app's Gson classes use.
 */
class Contest {

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	static final String READING = "Zaehlerstand";
	static final String BASE = "https://cycling-contest.example";

	static class Period { String name, start, end; }
	static class Factors { double co2_kg_per_km, kcal_per_km, eur_per_km, weekly_activity_km; }
	static class Bike { int S_Rad; String name, submission_type; Double Zaehlerstand_start; }
	static class User { int S_Person; String username, password, vorname, nachname, email, ort, Zielgruppe, api_token; List<Bike> Raeder = new ArrayList<>(); }
	static class Ride {
		int S_Fahrt, S_Person, S_Rad, pausetime; String date, time, userInfo; double value; Integer Hoehenmeter;
		boolean dienstfahrt, gpsTracked; JsonElement start, end; transient double km;
	}
	static class Change { int id, S_Person, S_Rad; Integer S_Fahrt; String date, time; double value; }
	static class Relation { int a, b, status; String date, time; }
	static class GoalDef {
		int S_Ziel, Person_S; String Bezeichnung, Beschreibung, Erfuellung_ab, Erfuellung_bis, Icon; double km_Leistung; boolean Wettbewerbsbezogen;
	}
	static class Selection { int S_Person, S_Ziel; String date, time; }
	static class Rza { String Bezeichnung, Logo, start, end, bearbeitbar_bis; boolean EintragAlsFahrt; List<Integer> participants = new ArrayList<>(); }
	static class RzaAnswer { int S_Person, rza_amount; String date, time; }
	static class Trophy { String id, name, description, icon; double km; }
	static class Sponsor { String name, img, url; }
	static class Poi { String name, type; Double value; double lat, lon; String id() { return String.format(Locale.US, "%.5f,%.5f", lat, lon); } }
	static class Route { int id; String name, icon, pin_icon_on, pin_icon_off; boolean display_route; List<Poi> pois = new ArrayList<>(); }
	static class Challenge {
		int id; String name, icon, poiType, poi_name_singular, poi_name_plural, description; int[] levels; String[] level_icons; List<Route> routes = new ArrayList<>();
	}
	static class Found { int S_Person; String id, poiType, date, time; }
	static class Dynamic { String Bezeichnung, Icon; List<Integer> participants = new ArrayList<>(); }
	static class TeamDef { int team_id; String team_name; boolean show_members; List<Integer> members = new ArrayList<>(); }
	static class Race { int race_id; String name, type, start, end; List<TeamDef> teams = new ArrayList<>(); }
	/** A notice the login answer carries: the answer's message, data.postLoginLink and data.okButtonText. */
	static class Notice { String message, link, okButtonText; }
	static class Seed {
		Notice postLoginNotice; Period contest, previousContest; Factors factors; Map<String, Integer> versionCodes; JsonObject app_config, weatherTool; String settingsLink, banner; Rza rza;
		List<User> users; List<Ride> rides; List<Change> counterChanges; List<Relation> friendships; List<GoalDef> goals; List<Selection> selectedGoals;
		List<RzaAnswer> rzaEntries; List<Trophy> trophies; List<Sponsor> sponsors; List<Challenge> poiChallenges; List<Found> foundPOIs;
		List<Dynamic> dynamicChallenges; List<Race> teamRaces;
	}

	final Seed s;
	final Map<String, Integer> sessions = new HashMap<>();
	private int nextId = 5000;

	Contest(String seedJson) {
		s = new Gson().fromJson(seedJson, Seed.class);
		s.rides.forEach(r -> { r.date = norm(r.date); r.time = time(r.time); nextId = Math.max(nextId, r.S_Fahrt + 1); });
		s.counterChanges.forEach(c -> { c.date = norm(c.date); c.time = time(c.time); nextId = Math.max(nextId, c.id + 1); });
		s.friendships.forEach(f -> { f.date = norm(f.date); f.time = time(f.time); });
		s.goals.forEach(g -> { g.Erfuellung_ab = norm(g.Erfuellung_ab); g.Erfuellung_bis = norm(g.Erfuellung_bis); nextId = Math.max(nextId, g.S_Ziel + 1); });
		s.selectedGoals.forEach(x -> { x.date = norm(x.date); x.time = time(x.time); });
		s.rzaEntries.forEach(x -> { x.date = norm(x.date); x.time = time(x.time); });
		s.foundPOIs.forEach(x -> { x.date = norm(x.date); x.time = time(x.time); });
		recompute();
	}

	// ---- dates and small helpers ----

	/** Parses dd.MM.yyyy, "today", "today-N" or "today+N"; null when it is none of these. */
	static LocalDate day(String d) {
		if (d == null) return null;
		d = d.trim();
		try {
			if (d.startsWith("today")) return LocalDate.now().plusDays(d.length() > 5 ? Integer.parseInt(d.substring(5).replace("+", "")) : 0);
			return LocalDate.parse(d, DATE);
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String norm(String d) { LocalDate x = day(d); return x == null ? d : DATE.format(x); }
	static String time(String t) { return t != null ? t : "12:00:00"; }
	static String now() { return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")); }
	static String today() { return DATE.format(LocalDate.now()); }
	static String datetime(String date, String time) { return DATE.parse(date, LocalDate::from) + " " + time; }
	static boolean within(String date, LocalDate from, LocalDate to) {
		LocalDate d = day(date);
		return d != null && (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
	}
	static double r2(double x) { return Math.round(x * 100) / 100.0; }
	static String km(double x) { return String.format(Locale.GERMANY, "%.1f", x); }
	static boolean blank(String x) { return x == null || x.trim().isEmpty(); }

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}
	static Map<String, Object> ok(Object... kv) { Map<String, Object> m = map(kv); m.put("success", true); return m; }
	static Map<String, Object> fail(String error, String message) { return map("success", false, "error", error, "message", message); }

	static String str(JsonObject q, String k) { JsonElement e = q.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
	static Double num(JsonObject q, String k) { JsonElement e = q.get(k); return e == null || e.isJsonNull() ? null : e.getAsDouble(); }
	static Integer integer(JsonObject q, String k) { Double d = num(q, k); return d == null ? null : (int) Math.round(d); }
	static int i(JsonObject q, String k) { Integer x = integer(q, k); return x == null ? 0 : x; }
	static boolean bool(JsonObject q, String k) { JsonElement e = q.get(k); return e != null && !e.isJsonNull() && e.getAsBoolean(); }

	User user(int id) { return s.users.stream().filter(u -> u.S_Person == id).findFirst().orElse(null); }
	User session(String token) { Integer id = token == null ? null : sessions.get(token); return id == null ? null : user(id); }
	Bike bike(int sRad) { return s.users.stream().flatMap(u -> u.Raeder.stream()).filter(b -> b.S_Rad == sRad).findFirst().orElse(null); }
	Bike bike(User u, int sRad) { return u.Raeder.stream().filter(b -> b.S_Rad == sRad).findFirst().orElse(null); }
	String name(User u) { return u.vorname + " " + u.nachname; }

	// ---- rides and figures ----

	/**
	 * Sets every ride's km: the value for km bikes; for odometer bikes the reading minus the bike's
	 * previous reading or counter change (in date order). Returns a message when a reading would give
	 * negative km, else null.
	 */
	String recompute() {
		for (Ride r : s.rides) r.km = r.value;
		for (User u : s.users) for (Bike b : u.Raeder) {
			if (!READING.equals(b.submission_type)) continue;
			List<Object[]> seq = new ArrayList<>();
			for (Ride r : s.rides) if (r.S_Rad == b.S_Rad) seq.add(new Object[] {day(r.date), (double) r.S_Fahrt, r});
			for (Change c : s.counterChanges) {
				if (c.S_Rad != b.S_Rad) continue;
				Ride r = c.S_Fahrt == null ? null : s.rides.stream().filter(x -> x.S_Fahrt == c.S_Fahrt).findFirst().orElse(null);
				seq.add(r != null ? new Object[] {day(r.date), r.S_Fahrt - 0.5, c} : new Object[] {day(c.date), (double) c.id, c});
			}
			seq.sort(Comparator.comparing((Object[] x) -> (LocalDate) x[0]).thenComparing(x -> (Double) x[1]));
			Double base = b.Zaehlerstand_start;
			for (Object[] x : seq) {
				if (x[2] instanceof Change) { base = ((Change) x[2]).value; continue; }
				Ride r = (Ride) x[2];
				r.km = base == null ? 0 : r.value - base;
				if (r.km < 0) return "Der Zählerstand " + km(r.value) + " km ist kleiner als der vorige Zählerstand von " + km(base) + " km.";
				base = r.value;
			}
		}
		return null;
	}

	List<Ride> rides(User u) { return s.rides.stream().filter(r -> r.S_Person == u.S_Person).collect(Collectors.toList()); }
	double kmIn(User u, LocalDate from, LocalDate to) { return rides(u).stream().filter(r -> within(r.date, from, to)).mapToDouble(r -> r.km).sum(); }
	double kmContest(User u) { return kmIn(u, day(s.contest.start), day(s.contest.end)); }
	double kmAll() { return s.users.stream().mapToDouble(this::kmContest).sum(); }
	int activity(User u) { return (int) Math.round(100 * kmIn(u, LocalDate.now().minusDays(6), LocalDate.now()) / s.factors.weekly_activity_km); }
	List<String> trophies(User u) {
		double km = kmContest(u);
		return s.trophies.stream().filter(t -> km >= t.km).sorted(Comparator.comparingDouble((Trophy t) -> t.km).reversed()).map(t -> t.id).collect(Collectors.toList());
	}

	/** 1 + the number of users passing the filter who rode more km in the contest. */
	int rank(User u, Predicate<User> among) { double mine = kmContest(u); return 1 + (int) s.users.stream().filter(among).filter(x -> kmContest(x) > mine).count(); }

	Map<String, Object> ranking(User u) {
		long group = s.users.stream().filter(x -> x.Zielgruppe.equals(u.Zielgruppe)).count();
		int team = 0;
		for (Race r : s.teamRaces) for (Map<String, Object> t : teams(r, u)) if ((Boolean) t.get("user_is_member") && team == 0) team = (Integer) t.get("team_rank");
		return map("Freundschaftsrennen", rank(u, x -> status(u, x) == 1), "Teamrennen", team,
				"Zielgruppe", map("Gruppe", u.Zielgruppe, "Platz", String.valueOf(rank(u, x -> x.Zielgruppe.equals(u.Zielgruppe))), "Zusatztext", "von " + group),
				"Gesamt", map("Platz", String.valueOf(rank(u, x -> true)), "Zusatztext", "von " + s.users.size()));
	}

	static Map<String, Object> lv(String label, double value) { return map("label", label, "value", r2(value)); }

	/** The figures every login, overview, record and update answer carries; full adds what login and overview carry too. */
	Map<String, Object> figures(User u, boolean full) {
		double kmC = kmContest(u), kmT = kmIn(u, null, null), all = kmAll();
		List<String> trophies = trophies(u);
		Map<String, Object> d = map("km_Person_Wettbewerb_aktuell", r2(kmC), "km_Person_gesamt", r2(kmT), "km_Wettbewerb_aktuell_gesamt", r2(all),
				"co2", r2(kmC * s.factors.co2_kg_per_km), "cal", r2(kmC * s.factors.kcal_per_km), "Deckung_Bewegungsbedarf", activity(u),
				"Bezeichnung_Wettbewerb_aktuell", s.contest.name, "ranking", ranking(u), "trophies_count", trophies.size(), "trophies", trophies,
				"km_user_challenge_current", lv("Deine Kilometer im " + s.contest.name, kmC),
				"km_total_user", lv("Deine Kilometer insgesamt", kmT),
				"km_total_challenge", lv("Kilometer aller Teilnehmenden", all),
				"activity_percentage_user", lv("deines wöchentlichen Bewegungsbedarfs", activity(u)),
				"number_participants_challenge", lv("Teilnehmende", s.users.size()));
		if (s.previousContest != null) {
			d.put("km_user_challenge_compare", lv("Deine Kilometer im " + s.previousContest.name, kmIn(u, day(s.previousContest.start), day(s.previousContest.end))));
		}
		if (!full) return d;
		d.put("Raeder", u.Raeder.stream().map(b -> map("S_Rad", b.S_Rad, "name", b.name, "submission_type", b.submission_type)).collect(Collectors.toList()));
		d.put("friends", s.users.stream().filter(x -> status(u, x) == 1).map(x -> map("id", x.S_Person, "name", name(x), "ort", x.ort)).collect(Collectors.toList()));
		d.put("trophy_set", s.trophies.stream().map(t -> map("id", t.id, "name", t.name, "description", t.description, "icon", t.icon)).collect(Collectors.toList()));
		d.put("newMessages", 0);
		d.put("settingsLink", s.settingsLink);
		if (s.weatherTool != null) d.put("weatherTool", s.weatherTool);
		d.put("kobold_teilnahme", s.foundPOIs.stream().anyMatch(f -> f.S_Person == u.S_Person));
		d.put("poi_challenges_data", s.poiChallenges.stream().map(this::challenge).collect(Collectors.toList()));
		if (s.rza.participants.contains(u.S_Person)) {
			d.put("rza", map("Bezeichnung", s.rza.Bezeichnung, "Logo", s.rza.Logo, "start", s.rza.start, "end", s.rza.end,
					"bearbeitbar_bis", s.rza.bearbeitbar_bis, "EintragAlsFahrt", s.rza.EintragAlsFahrt,
					"heuteSchonEingetragen", s.rzaEntries.stream().anyMatch(x -> x.S_Person == u.S_Person && x.date.equals(today()))));
			int p = rzaPercentage(u);
			d.put("rza_journey_percentage", lv("Du bist bisher an " + p + " % deiner Arbeitstage mit dem Rad zur Arbeit gefahren.", p));
		}
		return d;
	}

	Map<String, Object> challenge(Challenge c) {
		List<Object> routes = new ArrayList<>();
		for (Route r : c.routes) {
			String files = BASE + "/poi/" + c.id + "/" + r.id + "/";
			routes.add(map("id", r.id, "name", r.name, "icon", r.icon, "pin_icon_on", r.pin_icon_on, "pin_icon_off", r.pin_icon_off,
					"pois_json_url", files + "pois.json", "route_json_url", files + "route.json", "display_route", r.display_route));
		}
		return map("id", c.id, "name", c.name, "icon", c.icon, "poiType", c.poiType, "poi_name_singular", c.poi_name_singular,
				"poi_name_plural", c.poi_name_plural, "routes", routes, "levels", c.levels, "level_icons", c.level_icons, "description", c.description);
	}

	// ---- friendships: one record per pair, status as seen by a; b sees the mirrored value ----

	static int mirror(int st) { return st == 2 ? 3 : st == 3 ? 2 : st == 4 ? 5 : st == 5 ? 4 : st; }
	Relation relation(User x, User y) {
		return s.friendships.stream().filter(f -> f.a == x.S_Person && f.b == y.S_Person || f.a == y.S_Person && f.b == x.S_Person).findFirst().orElse(null);
	}
	int status(User x, User y) {
		Relation f = x == y ? null : relation(x, y);
		return f == null ? 0 : f.a == x.S_Person ? f.status : mirror(f.status);
	}
	void setStatus(User x, User y, int st) {
		Relation f = relation(x, y);
		if (f == null) s.friendships.add(f = new Relation());
		f.a = x.S_Person; f.b = y.S_Person; f.status = st; f.date = today(); f.time = now();
	}

	// ---- goals ----

	LocalDate from(GoalDef g) { return g.Wettbewerbsbezogen || day(g.Erfuellung_ab) == null ? day(s.contest.start) : day(g.Erfuellung_ab); }
	LocalDate to(GoalDef g) { return g.Wettbewerbsbezogen || day(g.Erfuellung_bis) == null ? day(s.contest.end) : day(g.Erfuellung_bis); }
	Selection selection(User u, int goal) { return s.selectedGoals.stream().filter(x -> x.S_Person == u.S_Person && x.S_Ziel == goal).findFirst().orElse(null); }
	double percent(User u, GoalDef g) { return Math.min(100, 100 * kmIn(u, from(g), to(g)) / g.km_Leistung); }

	Map<String, Object> goal(User u, GoalDef g) {
		LocalDate a = from(g), b = to(g);
		double pct = percent(u, g);
		double soll = Math.max(0, Math.min(100, 100.0 * ChronoUnit.DAYS.between(a, LocalDate.now()) / Math.max(1, ChronoUnit.DAYS.between(a, b))));
		boolean chosen = selection(u, g.S_Ziel) != null;
		return map("S_Ziel", g.S_Ziel, "Bezeichnung", g.Bezeichnung, "km_Leistung", r2(g.km_Leistung), "Erfuellung_ab", DATE.format(a),
				"Erfuellung_bis", DATE.format(b), "Text_Freunde", u.vorname + ": " + g.Bezeichnung + " (" + Math.round(pct) + " %)", "Icon", g.Icon,
				"Prozent_erreicht", r2(pct), "Prozent_Soll", r2(soll), "Person_S", g.Person_S, "Beschreibung", g.Beschreibung,
				"Wettbewerbsbezogen", g.Wettbewerbsbezogen, "Standardziel", g.Person_S == 0, "ausgewaehlt", chosen, "waehlbar", !chosen);
	}
	List<GoalDef> goals(User u, Predicate<GoalDef> f) {
		return s.goals.stream().filter(g -> g.Person_S == 0 || g.Person_S == u.S_Person).filter(f).collect(Collectors.toList());
	}
	Map<String, Object> goalsData(User u) {
		return ok("data", map("Ausgewaehlt", goals(u, g -> selection(u, g.S_Ziel) != null).stream().map(g -> goal(u, g)).collect(Collectors.toList()),
				"Standardziel", goals(u, g -> g.Person_S == 0).stream().map(g -> goal(u, g)).collect(Collectors.toList()),
				"Eigene", goals(u, g -> g.Person_S == u.S_Person).stream().map(g -> goal(u, g)).collect(Collectors.toList())));
	}

	// ---- RZA ----

	int rzaPercentage(User u) {
		List<RzaAnswer> a = s.rzaEntries.stream().filter(x -> x.S_Person == u.S_Person).collect(Collectors.toList());
		return a.isEmpty() ? 0 : (int) Math.round(100.0 * a.stream().filter(x -> x.rza_amount >= 1).count() / a.size());
	}

	// ---- team races ----

	/** The race's teams ranked by the km their members rode within the race period. */
	List<Map<String, Object>> teams(Race r, User u) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (TeamDef t : r.teams) {
			double km = t.members.stream().map(this::user).mapToDouble(m -> kmIn(m, day(r.start), day(r.end))).sum();
			list.add(map("team_id", t.team_id, "team_name", t.team_name, "team_km_total", r2(km), "team_rank", 0,
					"user_is_member", t.members.contains(u.S_Person), "show_members", t.show_members));
		}
		list.sort(Comparator.comparingDouble((Map<String, Object> m) -> (Double) m.get("team_km_total")).reversed());
		for (int k = 0; k < list.size(); k++) list.get(k).put("team_rank", k + 1);
		return list;
	}
	Race race(int id) { return s.teamRaces.stream().filter(r -> r.race_id == id).findFirst().orElse(null); }

	// ---- POIs ----

	Challenge challengeOf(String poiId) {
		return s.poiChallenges.stream().filter(c -> c.routes.stream().anyMatch(r -> r.pois.stream().anyMatch(p -> p.id().equals(poiId)))).findFirst().orElse(null);
	}

	// ---- the API ----

	/** Answers POST /dashboard/api/&lt;name&gt;; cookie[0] is the session token sent, and set to the one to send back on login. */
	Map<String, Object> call(String name, JsonObject q, String[] cookie) {
		if (name.equals("login")) return login(q, cookie);
		if (name.equals("getSponsorsBanner")) return ok("data", map("img", s.banner));
		// The sponsors page is also open to logged-out users (from the login screen's banner).
		if (name.equals("getSponsors")) return ok("data", s.sponsors);
		User u = session(cookie[0]);
		cookie[0] = null;
		int sp = i(q, "S_Person");
		if (u == null || sp != 0 && sp != u.S_Person) return fail("authentication_failed", "Bitte melde dich erneut an.");
		switch (name) {
			case "overview": return ok("data", figures(u, true));
			case "record": return record(u, q);
			case "updateEntry": return updateEntry(u, q);
			case "recordZaehlerwechsel": return counterChange(u, q);
			case "ranking": return ranking(u, q);
			case "goals": return goalsData(u);
			case "selectGoal": case "unselectGoal": return selectGoal(u, i(q, "S_Ziel"), name.equals("selectGoal"));
			case "personalGoal": return personalGoal(u, q);
			case "deleteGoal": return deleteGoal(u, i(q, "S_Ziel"));
			case "getTimelineEvents": return ok("data", timeline(u));
			case "lastEntriesRZA": return rzaEntries(u);
			case "saveRZA": return saveRza(u, q);
			case "findFriend": return findFriend(u, q);
			case "requestFriend": case "confirmFriend": case "rejectFriend": case "deleteFriend": return friendOp(u, name, user(i(q, "id_friend")));
			case "KoboldeNewFound": return saveFound(u, q);
			case "KoboldeFoundAll": return foundAll(u, i(q, "S_Aktion"));
			case "dynamicChallenges": return ok("data", map("Ausgewaehlt", s.dynamicChallenges.stream().filter(x -> x.participants.contains(u.S_Person))
					.map(x -> map("Bezeichnung", x.Bezeichnung, "Person_S", u.S_Person, "Icon", x.Icon)).collect(Collectors.toList())));
			case "getMyRaces": return myRaces(u);
			case "getRaceRanking": return raceRanking(u, i(q, "race_id"));
			case "getTeamMembers": return teamMembers(u, i(q, "race_id"), i(q, "team_id"));
			default: return fail(null, "Unbekannte Anfrage: " + name);
		}
	}

	Map<String, Object> login(JsonObject q, String[] cookie) {
		User u;
		String password = str(q, "password");
		if (password != null) {
			String login = str(q, "user") == null ? "" : str(q, "user").trim();
			u = s.users.stream().filter(x -> x.username.equalsIgnoreCase(login)).findFirst().orElse(null);
			if (u == null || !u.password.equals(password)) {
				cookie[0] = null;
				return fail(null, "Benutzername oder Passwort ist falsch.");
			}
			cookie[0] = UUID.randomUUID().toString().replace("-", "");
			sessions.put(cookie[0], u.S_Person);
		} else if ((u = session(cookie[0])) == null) {
			cookie[0] = null;
			return fail("authentication_failed", "Deine Sitzung ist abgelaufen. Bitte melde dich erneut an.");
		}
		Map<String, Object> d = map("S_Person", u.S_Person, "api_token", u.api_token, "vorname", u.vorname, "nachname", u.nachname,
				"username", u.username, "platform", 6, "app_config", s.app_config);
		d.putAll(figures(u, true));
		Map<String, Object> answer = ok("data", d);
		if (s.postLoginNotice != null) {
			answer.put("message", s.postLoginNotice.message);
			d.put("postLoginLink", s.postLoginNotice.link);
			d.put("okButtonText", s.postLoginNotice.okButtonText);
		}
		return answer;
	}

	/** The register page's form: a new user (no bikes) and a session for it; the token, or null when the name is blank or taken. */
	String register(Map<String, String> form) {
		String name = form.getOrDefault("username", "").trim();
		if (name.isEmpty() || s.users.stream().anyMatch(x -> x.username.equalsIgnoreCase(name))) return null;
		User u = new User();
		u.S_Person = s.users.stream().mapToInt(x -> x.S_Person).max().orElse(0) + 1;
		u.username = name; u.password = form.get("password"); u.vorname = form.get("vorname"); u.nachname = form.get("nachname");
		u.email = form.get("email"); u.ort = form.get("ort"); u.Zielgruppe = "Erwachsene"; u.api_token = "token-" + name;
		s.users.add(u);
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, u.S_Person);
		return token;
	}

	/** The ids of the user's selected goals that are reached. */
	List<Integer> reached(User u) {
		return goals(u, g -> selection(u, g.S_Ziel) != null && percent(u, g) >= 100).stream().map(g -> g.S_Ziel).collect(Collectors.toList());
	}

	Map<String, Object> record(User u, JsonObject q) {
		Bike b = bike(u, i(q, "S_Rad"));
		LocalDate d = day(str(q, "date"));
		double v = num(q, "value") == null ? 0 : num(q, "value");
		String type = str(q, "submission_type");
		if (b == null) return fail("save_failed", "Bitte wähle eines deiner Räder aus.");
		if (type != null && !type.equals(b.submission_type)) return fail("save_failed", "Das Rad „" + b.name + "“ erfasst " + (READING.equals(b.submission_type) ? "Zählerstände." : "gefahrene Kilometer."));
		if (d == null) return fail("save_failed", "Ungültiges Datum.");
		if (d.isAfter(LocalDate.now())) return fail("save_failed", "Fahrten in der Zukunft können nicht eingetragen werden.");
		if (v <= 0) return fail("save_failed", "Bitte gib einen Wert größer als 0 ein.");
		List<Integer> before = reached(u);
		Ride r = new Ride();
		r.S_Fahrt = nextId++; r.S_Person = u.S_Person; r.S_Rad = b.S_Rad; r.date = DATE.format(d); r.time = now(); r.value = v;
		r.Hoehenmeter = integer(q, "Hoehenmeter"); r.pausetime = i(q, "pausetime"); r.userInfo = blank(str(q, "userInfo")) ? null : str(q, "userInfo");
		r.dienstfahrt = bool(q, "dienstfahrt"); r.gpsTracked = bool(q, "gpsTracked"); r.start = q.get("start"); r.end = q.get("end");
		s.rides.add(r);
		String error = recompute();
		if (error != null) {
			s.rides.remove(r);
			recompute();
			return fail("save_failed", error);
		}
		Map<String, Object> data = figures(u, false);
		Map<String, Object> res = ok("data", data);
		for (GoalDef g : goals(u, g -> reached(u).contains(g.S_Ziel) && !before.contains(g.S_Ziel))) {
			res.put("action", "show_view");
			res.put("message", "Gratuliere, du hast dein Ziel „" + g.Bezeichnung + "“ erreicht! Willst du dir deine Ziele ansehen?");
			data.put("view", "goals");
		}
		return res;
	}

	Map<String, Object> updateEntry(User u, JsonObject q) {
		int id = i(q, "S_Fahrt");
		Ride r = rides(u).stream().filter(x -> x.S_Fahrt == id).findFirst().orElse(null);
		if (r == null) return fail("save_failed", "Dieser Eintrag wurde nicht gefunden.");
		Double v = num(q, "value");
		if (v == null) {
			s.rides.remove(r);
			for (Change c : s.counterChanges) if (c.S_Fahrt != null && c.S_Fahrt == id) { c.S_Fahrt = null; c.date = r.date; }
		} else {
			if (v <= 0) return fail("save_failed", "Bitte gib einen Wert größer als 0 ein.");
			double old = r.value;
			r.value = v;
			String error = recompute();
			if (error != null) {
				r.value = old;
				recompute();
				return fail("save_failed", error);
			}
			r.Hoehenmeter = integer(q, "Hoehenmeter");
			r.userInfo = blank(str(q, "userInfo")) ? null : str(q, "userInfo");
		}
		recompute();
		return ok("data", figures(u, false));
	}

	/** recordZaehlerwechsel: value -1 deletes the bike's counter change (of that ride, or of that date), any other value records or replaces it. */
	Map<String, Object> counterChange(User u, JsonObject q) {
		Bike b = bike(u, i(q, "S_Rad"));
		Integer ride = integer(q, "S_Fahrt");
		Integer rideId = ride != null && ride != 0 && rides(u).stream().anyMatch(r -> r.S_Fahrt == ride) ? ride : null;
		LocalDate d = day(str(q, "date"));
		double v = num(q, "value") == null ? 0 : num(q, "value");
		if (b == null || !READING.equals(b.submission_type)) return fail(null, "Ein Zählerwechsel ist nur bei einem Rad mit Zählerstand möglich.");
		if (d == null) return fail(null, "Ungültiges Datum.");
		Change c = s.counterChanges.stream().filter(x -> x.S_Rad == b.S_Rad && (rideId != null ? rideId.equals(x.S_Fahrt) : x.S_Fahrt == null && x.date.equals(DATE.format(d))))
				.findFirst().orElse(null);
		if (v == -1) {
			if (c == null) return fail(null, "Dieser Zählerwechsel wurde nicht gefunden.");
			s.counterChanges.remove(c);
			String error = recompute();
			if (error != null) {
				s.counterChanges.add(c);
				recompute();
				return fail(null, error);
			}
			return ok();
		}
		if (v < 0) return fail(null, "Bitte gib einen Zählerstand ab 0 ein.");
		boolean added = c == null;
		if (added) {
			c = new Change();
			c.id = nextId++; c.S_Person = u.S_Person; c.S_Rad = b.S_Rad; c.S_Fahrt = rideId; c.date = DATE.format(d); c.time = now();
			s.counterChanges.add(c);
		}
		double old = c.value;
		c.value = v;
		String error = recompute();
		if (error != null) {
			if (added) s.counterChanges.remove(c); else c.value = old;
			recompute();
			return fail(null, error);
		}
		return ok();
	}

	Map<String, Object> ranking(User u, JsonObject q) {
		double mine = kmContest(u);
		List<Map<String, Object>> list = new ArrayList<>();
		for (User x : s.users) {
			int st = x == u ? 1 : status(u, x);
			if (st == 0) continue;
			double km = kmContest(x), diff = km - mine;
			List<Ride> rs = rides(x).stream().filter(r -> within(r.date, day(s.contest.start), day(s.contest.end))).collect(Collectors.toList());
			list.add(map("Eintraege_bis", rs.stream().map(r -> day(r.date)).max(LocalDate::compareTo).map(DATE::format).orElse(""), "km", r2(km),
					"name", name(x), "S_Person", x.S_Person, "own", x == u, "trophies_count", trophies(x).size(),
					"kobold_anzahl", (int) s.foundPOIs.stream().filter(f -> f.S_Person == x.S_Person).count(), "trophies", trophies(x),
					"goals", goals(x, g -> selection(x, g.S_Ziel) != null).stream().map(g -> goal(x, g)).collect(Collectors.toList()),
					"Hoehenmeter", rs.stream().mapToInt(r -> r.Hoehenmeter == null ? 0 : r.Hoehenmeter).sum(), "co2", r2(km * s.factors.co2_kg_per_km),
					"Ersparnis", r2(km * s.factors.eur_per_km), "kcal", r2(km * s.factors.kcal_per_km), "status", st,
					"text_vorsprung_rueckstand", x == u ? "" : diff > 0 ? km(diff) + " km vor dir" : diff < 0 ? km(-diff) + " km hinter dir" : "gleichauf mit dir"));
		}
		list.sort(Comparator.comparingDouble((Map<String, Object> m) -> (Double) m.get("km")).reversed());
		return ok("data", map("Bezeichnung_Wettbewerb_aktuell", s.contest.name, "Freundschaftsrennen", list));
	}

	Map<String, Object> selectGoal(User u, int id, boolean select) {
		if (goals(u, g -> g.S_Ziel == id).isEmpty()) return fail(null, "Dieses Ziel wurde nicht gefunden.");
		Selection x = selection(u, id);
		if (select && x == null) {
			x = new Selection();
			x.S_Person = u.S_Person; x.S_Ziel = id; x.date = today(); x.time = now();
			s.selectedGoals.add(x);
		} else if (!select && x != null) {
			s.selectedGoals.remove(x);
		}
		return goalsData(u);
	}

	Map<String, Object> personalGoal(User u, JsonObject q) {
		int id = i(q, "S_Ziel");
		GoalDef g = id > 0 ? goals(u, x -> x.S_Ziel == id && x.Person_S == u.S_Person).stream().findFirst().orElse(null) : new GoalDef();
		if (g == null) return fail(null, "Dieses Ziel wurde nicht gefunden.");
		boolean contest = bool(q, "Wettbewerbsbezogen");
		LocalDate a = day(str(q, "Erfuellung_ab")), b = day(str(q, "Erfuellung_bis"));
		double v = num(q, "value") == null ? 0 : num(q, "value");
		if (blank(str(q, "title"))) return fail(null, "Bitte gib einen Titel ein.");
		if (v <= 0) return fail(null, "Bitte gib eine Kilometerleistung größer als 0 ein.");
		if (!contest && (a == null || b == null || b.isBefore(a))) return fail(null, "Bitte gib einen gültigen Zeitraum an.");
		g.Bezeichnung = str(q, "title").trim(); g.Beschreibung = str(q, "description"); g.km_Leistung = v; g.Wettbewerbsbezogen = contest;
		g.Erfuellung_ab = a == null ? null : DATE.format(a); g.Erfuellung_bis = b == null ? null : DATE.format(b);
		if (id <= 0) {
			g.S_Ziel = nextId++; g.Person_S = u.S_Person; g.Icon = BASE + "/img/goal-own.png";
			s.goals.add(g);
		}
		return goalsData(u);
	}

	Map<String, Object> deleteGoal(User u, int id) {
		if (!s.goals.removeIf(g -> g.S_Ziel == id && g.Person_S == u.S_Person)) return fail(null, "Dieses Ziel wurde nicht gefunden.");
		s.selectedGoals.removeIf(x -> x.S_Ziel == id);
		return goalsData(u);
	}

	/** Timeline: the contest total first, then rides, counter changes, goals, friendships, RZA answers and found POIs, newest first. */
	List<Map<String, Object>> timeline(User u) {
		List<Map<String, Object>> ev = new ArrayList<>();
		for (Ride r : rides(u)) {
			Bike b = bike(r.S_Rad);
			Change c = s.counterChanges.stream().filter(x -> x.S_Fahrt != null && x.S_Fahrt == r.S_Fahrt).findFirst().orElse(null);
			boolean reading = READING.equals(b.submission_type);
			ev.add(map("type", "km", "datum", r.date, "datetime", datetime(r.date, r.time), "S_Fahrt", r.S_Fahrt, "S_Rad", r.S_Rad, "Rad_name", b.name,
					"submission_type", b.submission_type, "value", r2(r.value), "distanz_darstellung", reading ? r2(r.km) : null, "km", r2(r.km),
					"Zaehlerwechsel", c == null ? null : r2(c.value), "Hoehenmeter", r.Hoehenmeter, "userInfo", r.userInfo, "dienstfahrt", r.dienstfahrt,
					"title", "Fahrt", "shareable", true));
		}
		for (Change c : s.counterChanges) {
			if (c.S_Person != u.S_Person || c.S_Fahrt != null) continue;
			ev.add(map("type", "km", "datum", c.date, "datetime", datetime(c.date, c.time), "S_Rad", c.S_Rad, "Rad_name", bike(c.S_Rad).name,
					"submission_type", READING, "Zaehlerwechsel", r2(c.value), "title", "Zählerwechsel", "id", c.id));
		}
		for (GoalDef g : goals(u, g -> selection(u, g.S_Ziel) != null)) {
			Selection x = selection(u, g.S_Ziel);
			Map<String, Object> m = goal(u, g);
			ev.add(map("type", "goal", "datum", x.date, "datetime", datetime(x.date, x.time), "S_Ziel", g.S_Ziel, "title", g.Bezeichnung,
					"description", g.Beschreibung, "icon", g.Icon, "km_Leistung", m.get("km_Leistung"), "Prozent_erreicht", m.get("Prozent_erreicht"),
					"Prozent_Soll", m.get("Prozent_Soll"), "Erfuellung_ab", m.get("Erfuellung_ab"), "Erfuellung_bis", m.get("Erfuellung_bis")));
		}
		for (Relation f : s.friendships) {
			if (f.a != u.S_Person && f.b != u.S_Person) continue;
			User x = user(f.a == u.S_Person ? f.b : f.a);
			int st = status(u, x);
			String title = st == 1 ? "Du und " + name(x) + " seid jetzt befreundet." : st == 2 ? name(x) + " möchte mit dir befreundet sein."
					: st == 3 ? "Du hast " + name(x) + " eine Freundschaftsanfrage geschickt." : st == 5 ? name(x) + " hat deine Freundschaftsanfrage abgelehnt." : null;
			if (title != null) {
				ev.add(map("type", "friend", "datum", f.date, "datetime", datetime(f.date, f.time), "title", title, "description", x.ort,
						"priority", st == 2 ? 1 : 0, "targetView", "friendList"));
			}
		}
		for (RzaAnswer a : s.rzaEntries) {
			if (a.S_Person != u.S_Person) continue;
			ev.add(map("type", "rza", "datum", a.date, "datetime", datetime(a.date, a.time), "title", s.rza.Bezeichnung, "icon", s.rza.Logo,
					"description", a.rza_amount >= 1 ? "Mit dem Rad zur Arbeit gefahren" : "Nicht mit dem Rad zur Arbeit gefahren"));
		}
		for (Found f : s.foundPOIs) {
			Challenge c = f.S_Person == u.S_Person ? challengeOf(f.id) : null;
			if (c == null) continue;
			for (Route r : c.routes) for (Poi p : r.pois) {
				if (!p.id().equals(f.id)) continue;
				ev.add(map("type", "poi_found", "datum", f.date, "datetime", datetime(f.date, f.time), "S_Aktion", c.id, "icon", c.icon,
						"title", c.poi_name_singular + " gefunden: " + p.name, "description", r.name + " – " + c.name, "link", BASE + "/web/poi/" + c.id));
			}
		}
		// newest first; on the same second, the later record (higher id) first
		ev.sort(Comparator.comparing((Map<String, Object> m) -> (String) m.get("datetime"))
				.thenComparing(m -> (Integer) m.getOrDefault("S_Fahrt", m.getOrDefault("id", 0))).reversed());
		double kmC = kmContest(u);
		ev.add(0, map("type", "km_gesamt", "datum", today(), "datetime", datetime(today(), now()), "km", r2(kmC),
				"title", s.contest.name, "description", "Deine Kilometer im " + s.contest.name));
		return ev;
	}

	Map<String, Object> rzaEntries(User u) {
		if (!s.rza.participants.contains(u.S_Person)) return fail(null, "Du nimmst nicht an „" + s.rza.Bezeichnung + "“ teil.");
		List<Map<String, Object>> entries = new ArrayList<>();
		for (LocalDate d = LocalDate.now(); entries.size() < 10 && !d.isBefore(day(s.rza.start)); d = d.minusDays(1)) {
			if (d.getDayOfWeek().getValue() > 5 || d.isAfter(day(s.rza.end))) continue;
			String ds = DATE.format(d);
			RzaAnswer a = s.rzaEntries.stream().filter(x -> x.S_Person == u.S_Person && x.date.equals(ds)).findFirst().orElse(null);
			entries.add(map("pos", entries.size() + 1, "datum", ds, "rza_amount", a == null ? null : a.rza_amount));
		}
		return ok("data", map("rza_journey_percentage", rzaPercentage(u), "entries", entries));
	}

	Map<String, Object> saveRza(User u, JsonObject q) {
		LocalDate d = day(str(q, "date"));
		if (!s.rza.participants.contains(u.S_Person)) return fail(null, "Du nimmst nicht an „" + s.rza.Bezeichnung + "“ teil.");
		if (d == null || d.isAfter(LocalDate.now()) || d.isBefore(day(s.rza.start)) || LocalDate.now().isAfter(day(s.rza.bearbeitbar_bis))) {
			return fail(null, "Für dieses Datum kann nichts eingetragen werden.");
		}
		String ds = DATE.format(d);
		RzaAnswer a = s.rzaEntries.stream().filter(x -> x.S_Person == u.S_Person && x.date.equals(ds)).findFirst().orElse(null);
		if (a == null) {
			s.rzaEntries.add(a = new RzaAnswer());
			a.S_Person = u.S_Person; a.date = ds;
		}
		a.rza_amount = i(q, "rza_amount");
		a.time = now();
		return ok();
	}

	Map<String, Object> findFriend(User u, JsonObject q) {
		String[] terms = {str(q, "find_vorname"), str(q, "find_nachname"), str(q, "find_email")};
		if (blank(terms[0]) && blank(terms[1]) && blank(terms[2])) return fail(null, "Bitte gib einen Vornamen, Nachnamen oder eine E-Mail-Adresse ein.");
		List<Map<String, Object>> found = new ArrayList<>();
		for (User x : s.users) {
			String[] fields = {x.vorname, x.nachname, x.email};
			boolean match = x != u;
			for (int k = 0; k < 3; k++) match &= blank(terms[k]) || fields[k].toLowerCase(Locale.ROOT).contains(terms[k].trim().toLowerCase(Locale.ROOT));
			if (match) found.add(map("id", x.S_Person, "name", name(x), "ort", x.ort, "status", status(u, x)));
		}
		return ok("data", map("gefunden", found));
	}

	Map<String, Object> friendOp(User u, String op, User x) {
		if (x == null || x == u) return fail(null, "Diese Person wurde nicht gefunden.");
		int st = status(u, x);
		switch (op) {
			case "requestFriend":
				if (st == 1) return fail(null, "Ihr seid bereits befreundet.");
				setStatus(u, x, st == 2 ? 1 : 3);
				break;
			case "confirmFriend": case "rejectFriend":
				if (st != 2) return fail(null, "Es liegt keine Freundschaftsanfrage von " + name(x) + " vor.");
				setStatus(u, x, op.equals("confirmFriend") ? 1 : 4);
				break;
			default:
				setStatus(u, x, 0);
		}
		return ok();
	}

	Map<String, Object> saveFound(User u, JsonObject q) {
		JsonArray ids = q.has("Kobold_id") && q.get("Kobold_id").isJsonArray() ? q.getAsJsonArray("Kobold_id") : new JsonArray();
		for (JsonElement e : ids) {
			String id = e.getAsString();
			if (s.foundPOIs.stream().anyMatch(f -> f.S_Person == u.S_Person && f.id.equals(id))) continue;
			Found f = new Found();
			f.S_Person = u.S_Person; f.id = id; f.poiType = str(q, "poiType"); f.date = today(); f.time = now();
			s.foundPOIs.add(f);
		}
		return ok();
	}

	Map<String, Object> foundAll(User u, int challenge) {
		return ok("data", s.foundPOIs.stream().filter(f -> f.S_Person == u.S_Person)
				.filter(f -> challenge <= 0 || challengeOf(f.id) != null && challengeOf(f.id).id == challenge).map(f -> f.id).collect(Collectors.toList()));
	}

	Map<String, Object> myRaces(User u) {
		List<Object> races = new ArrayList<>();
		for (Race r : s.teamRaces) {
			List<Map<String, Object>> mine = teams(r, u).stream().filter(t -> (Boolean) t.get("user_is_member")).collect(Collectors.toList());
			if (!mine.isEmpty()) races.add(map("race_id", r.race_id, "name", r.name, "type", r.type, "teams", mine));
		}
		return ok("data", map("races", races));
	}

	Map<String, Object> raceRanking(User u, int id) {
		Race r = race(id);
		return r == null ? fail(null, "Dieses Rennen wurde nicht gefunden.") : ok("data", map("name", r.name, "teams", teams(r, u)));
	}

	Map<String, Object> teamMembers(User u, int raceId, int teamId) {
		Race r = race(raceId);
		TeamDef t = r == null ? null : r.teams.stream().filter(x -> x.team_id == teamId).findFirst().orElse(null);
		if (t == null) return fail(null, "Dieses Team wurde nicht gefunden.");
		List<Map<String, Object>> members = new ArrayList<>();
		if (t.show_members || t.members.contains(u.S_Person)) {
			for (int id : t.members) members.add(map("person_name", name(user(id)), "person_km", r2(kmIn(user(id), day(r.start), day(r.end)))));
			members.sort(Comparator.comparingDouble((Map<String, Object> m) -> (Double) m.get("person_km")).reversed());
		}
		return ok("data", map("team_name", t.team_name, "members", members));
	}
}
