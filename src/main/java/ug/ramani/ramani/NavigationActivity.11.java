/*
 * Shows GraphHopper routes on a mapsforge MapView and handles XMPP messages: saving addresses
 * other users send, joining group chats and sending a position as a status message. displayRoutes
 * lists every path in routeResponse. Picking one calls displayRouteMap for the chosen path, which
 * clears the previous route, draws the line and builds the instruction arrays, and then
 * displayAltRoute draws each other path in grey. The routing methods share currentLat/currentLon,
 * wayPoints and the progress dialog pdialog, which both display methods cancel. xmppInit connects
 * in the background, and the connection it hands to setConnection is later used by the send and
 * join calls.
 */
package ug.ramani.ramani;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.Ringtone;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.graphhopper.GHResponse;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.graphhopper.util.shapes.GHPoint;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;

@TargetApi(16)
public class NavigationActivity extends Activity {
	/**
	 * Passed to utils.sendMessage and xmppUtils.joinMUC; it only holds a connection once
	 * xmppInit's background task has produced one.
	 */
	private XMPPConnection connection;
	/**
	 * Set to true just before the background connect starts, so a second call to xmppInit does not
	 * start a second attempt.
	 */
	boolean xmppConnecting = false;

	/**
	 * The first instruction of the route most recently shown by displayRouteMap.
	 */
	Instruction currentInstruction = null;
	/**
	 * Coordinates are kept as strings: displayRouteMap parses them with Double.parseDouble for the
	 * start bearing, and the location request dialog copies them into its fields, so they must
	 * stay valid decimal numbers.
	 */
	String currentLon = "32.582624";
	String currentLat = "0.312901";
	/**
	 * The coordinates most recently sent from the location request dialog's Go button.
	 */
	String statusLat = "", statusLon = "";
	/**
	 * The chosen route's points, rebuilt on every displayRouteMap call; its first and last entries
	 * place the start and end markers, and entry 1 sets the initial heading.
	 */
	ArrayList<LatLong> geoPoints;
	/**
	 * Only the last entry is read here: it is appended to each displayed path, so the list must be
	 * non-empty before a route is drawn.
	 */
	ArrayList<GHPoint> wayPoints = null;
	/**
	 * Each entry is a two-element {jid, type} pair; the list is created on the first add.
	 */
	ArrayList<String[]> shareLocationWith = null;
	/**
	 * Total length of the chosen route in kilometres, for example a 2500 m path gives 2.5.
	 */
	double distTot = 0;

	/**
	 * insHeading, insCaption, insIcon and insIconBlue are parallel arrays with one slot per entry
	 * of insList, rebuilt for each route.
	 */
	InstructionList insList = null;
	String[] insHeading, insCaption;
	Drawable[] insIcon, insIconBlue;
	Dialog placeList;

	// Navigation Progress dialog
	ProgressDialog pdialog;
	DbUtils dbutils;
	Utils utils;

	XMPPUtils xmppUtils;
	/**
	 * Played when an address or a group invitation arrives, so it must be set before those
	 * callbacks run.
	 */
	Ringtone r = null;

	/**
	 * Holds every alternative path; displayRoutes only logs a message while it is null.
	 */
	private GHResponse routeResponse;
	/**
	 * sendpos and lastRoadPoint are reset to true and 0 each time a new route is displayed.
	 */
	boolean sendpos = true;
	int lastRoadPoint = 0;
	TextView totalDistance;
	TextView distanceLeft;
	TextView navTxtHeader;
	TextView navTimeLeft;
	ImageView navImage;

	/**
	 * Rings, then asks whether to keep the received place; on yes it is stored through
	 * utils.favAdd, which takes the longitude before the latitude.
	 */
	public void msgAddress(final String lat, final String lon, String phone,
			final String name, final String sender) {

		r.play();
		new AlertDialog.Builder(NavigationActivity.this)
				.setTitle("Address Received")
				.setMessage("You have received an address (" + name
						+ ") from " + sender + ". Do you want to save it?")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								utils.favAdd("add", 0, lon, lat, name);

							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Wraps the jid and type in a new array and adds it, creating the list on the first call.
	 */
	public void addToShareLocationWithList(String jid, String type) {
		String[] arr = { jid, type };
		if (shareLocationWith == null) {
			shareLocationWith = new ArrayList<String[]>();
			shareLocationWith.add(arr);
		} else {
			if (!shareLocationWith.contains(arr)) {
				shareLocationWith.add(arr);
			}
		}

	}

	Dialog locationSearch;
	MapView map;
	EditText msg_lon, msg_lat;
	public List<String> suggest;
	public ProgressBar originLoading;
	AutoCompleteTextView navOrigin;
	/**
	 * Search result rows; on selection, elements 2, 1 and 0 of a row are passed to dbutils.insert
	 * in that order.
	 */
	ArrayList<String[]> places;

	/**
	 * Builds the dialog for sending a position to jid: the current coordinates are prefilled, the
	 * text field searches places as the user types, and the map, favourites and inbox buttons open
	 * the other pickers. Only name is shown, on the Go button.
	 */
	public void sendLocationRequest(String type, final String jid,
			final String name) {
		locationSearch = new Dialog(this);
		locationSearch.requestWindowFeature(Window.FEATURE_NO_TITLE);
		locationSearch.setContentView(R.layout.location_request);
		locationSearch.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		locationSearch.setCancelable(true);
		// Suggestions are reset each time the dialog is opened.
		suggest = new ArrayList<String>();

		navOrigin = (AutoCompleteTextView) locationSearch
				.findViewById(R.id.nav_origin);

		originLoading = (ProgressBar) locationSearch
				.findViewById(R.id.origin_progress);

		msg_lon = (EditText) locationSearch.findViewById(R.id.msg_lon);
		msg_lat = (EditText) locationSearch.findViewById(R.id.msg_lat);
		// Prefilled so pressing Go without editing sends the current position.
		msg_lat.setText(currentLat);
		msg_lon.setText(currentLon);

		this.navOrigin.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every change to the text shows the spinner and starts a new search for the
				// "origin" field.
				String newText = s.toString();
				originLoading.setVisibility(ProgressBar.VISIBLE);
				placeSearchAutoComplete(newText, "origin");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// On Selecting a Place
		this.navOrigin.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {

				// get the selected dropdown list value

				setPlace(places.get(position), "location_search");

				dbutils.insert(places.get(position)[2],
						places.get(position)[1], places.get(position)[0]);

			}
		});

		final Button btnGo = (Button) locationSearch.findViewById(R.id.nav_go);

		btnGo.setText("send to: " + name);

		Button btnCancel = (Button) locationSearch
				.findViewById(R.id.nav_cancel);

		ImageButton btnOriginMap = (ImageButton) locationSearch
				.findViewById(R.id.nav_origin_map);
		ImageButton btnOriginInbox = (ImageButton) locationSearch
				.findViewById(R.id.nav_origin_inbox);
		ImageButton btnOriginFav = (ImageButton) locationSearch
				.findViewById(R.id.nav_origin_fav);

		navOrigin = (AutoCompleteTextView) locationSearch
				.findViewById(R.id.nav_origin);
		// Listeners are attached after show(); this still works because clicks arrive on this same
		// UI thread only after the method returns.
		locationSearch.show();

		btnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sent values are whatever the two fields hold, whether typed, prefilled or
				// set by a picker.
				statusLat = msg_lat.getText().toString();
				statusLon = msg_lon.getText().toString();

				// Sent as a "status" message of type "groupchat" to jid; the empty strings fill
				// the unused message fields.
				utils.sendMessage("status", msg_lat.getText().toString(),
						msg_lon.getText().toString(), "", "", "", jid,
						"groupchat", "", "", connection);
				locationSearch.dismiss();
				// Dismisses first, then refreshes the status list so it shows the newly sent
				// position.
				initStatusListView();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				locationSearch.dismiss();
			}
		});

		btnOriginMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMap(3);
			}
		});
		btnOriginFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFavList(3);
			}
		});
		btnOriginInbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInboxList(3);
			}
		});

	}

	/**
	 * Takes the group name from the part of reason after " - " and falls back to the room id, so
	 * "Join us - Hikers" gives "Hikers" and "Join us" gives the room. On yes, the room is joined
	 * in the background under the "device_description" preference as nickname.
	 */
	public void mucInvitation(final String room, String reason,
			final String inviter) {
		String groupName = room;
		String[] arr = reason.split(" - ");
		if (arr.length > 1)
			groupName = arr[1];
		final String gname = groupName;
		r.play();
		new AlertDialog.Builder(NavigationActivity.this)
				.setTitle("Group Invitation")
				.setMessage(reason)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Runs on the thread pool so the join does not queue behind other
								// AsyncTasks on the default serial executor.
								new AsyncTask<Void, Void, MultiUserChat>() {

									@Override
									protected MultiUserChat doInBackground(
											Void... v) {

										return xmppUtils.joinMUC(connection,
												getPref("device_description"),
												room);

									}

									@Override
									protected void onPostExecute(
											MultiUserChat muc) {
										// onPostExecute runs on the UI thread, so the group is
										// stored and the contact groups reloaded only after the
										// join call returns.
										dbutils.insertGroup(gname, room,
												inviter);
										loadContactGroups();

									}

								}.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new Void[0]);

							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Adds a green start pin and a plain end pin, skipping any marker that createMarker returns as
	 * null.
	 */
	private void routeStartEnd(LatLong start, LatLong end) {
		Layers layers = map.getLayerManager().getLayers();

		Marker mk = createMarker(start, R.drawable.greenpin);
		if (mk != null) {
			layers.add(mk);
		}
		mk = createMarker(end, R.drawable.pin);
		if (mk != null) {
			layers.add(mk);
		}

	}

	private void displaypoint(LatLong start) {
		Layers layers = map.getLayerManager().getLayers();
		Marker mk = createMarker(start, R.drawable.pin);
		if (mk != null) {
			layers.add(mk);
		}

	}

	/**
	 * Order matters here: resetRoute clears the previous route first, then the line, instruction
	 * texts, start and end markers, the position marker and the zoom are set. pdialog is cancelled
	 * at the end, so it must have been created before.
	 */
	private void displayRouteMap(PathWrapper response, boolean insPopup) {
		sendpos = true;
		lastRoadPoint = 0;
		resetRoute();

		response.getPoints().getSize();
		geoPoints = new ArrayList<LatLong>();

		PointList tmp = response.getPoints();
		insList = response.getInstructions();
		// getDistance is in metres; dividing by 1000 gives kilometres.
		distTot = response.getDistance() / 1000;
		// Bottom bar
		totalDistance.setText(utils.distanceToString(response.getDistance()));
		distanceLeft.setText(utils.distanceToString(response.getDistance()));

		// Add last point to route
		response.getPoints().add(wayPoints.get(wayPoints.size() - 1));
		for (int i = 0; i < response.getPoints().getSize(); i++) {
			geoPoints.add(new LatLong(tmp.getLatitude(i), tmp.getLongitude(i)));
		}

		map.getLayerManager().getLayers().add(createPolyline(response));

		getResources().getDrawable(R.drawable.ic_continue);

		insHeading = new String[insList.getSize()];
		insCaption = new String[insList.getSize()];
		insIcon = new Drawable[insList.getSize()];
		insIconBlue = new Drawable[insList.getSize()];

		// The first instruction gets the green pin. The last gets the plain pin, and its text is
		// replaced with "Destination" / "You have arrived". Every other instruction gets a
		// direction icon chosen by its sign.
		for (int i = 0; i < insList.size(); i++) {

			new LatLong(insList.get(i).getPoints().getLat(0),
					insList.get(i).getPoints().getLon(0));

			insHeading[i] = utils.buildInstructions(insList.get(i).getSign() + "", insList.get(i).getName());
			insCaption[i] = utils.distanceToString(insList.get(i)
					.getDistance())
					+ " | Approx: "
					+ utils.timeToString(insList.get(i).getTime());

			if (i == 0) {
				insIcon[i] = getResources().getDrawable(R.drawable.greenpin);
				insIconBlue[i] = getResources()
						.getDrawable(R.drawable.greenpin);
			} else if (i == (insList.size() - 1)) {
				insIcon[i] = getResources().getDrawable(R.drawable.pin);
				insIconBlue[i] = getResources().getDrawable(R.drawable.pin);
				insHeading[i] = "Destination";
				insCaption[i] = "You have arrived";
			} else {
				Drawable icon2 = getDirectionIcon(insList.get(i).getSign());
				insIcon[i] = icon2;
				insIconBlue[i] = getDirectionIconBlue(insList.get(i).getSign());
			}

		}
		currentInstruction = insList.get(0);
		// When the first maneuver is 200 m or less away and a second exists, both are announced
		// together, e.g. "X then Y", and the second one's icon is shown. Otherwise only the first
		// heading is spoken and set as the title.
		if (insList.get(0).getDistance() <= 200) {
			if (insList.size() > 1) {
				speakOut(utils.buildInstructions(insList.get(0)
						.getSign() + "", insList.get(0).getName())
						+ " then "
						+ utils.buildInstructions(
								insList.get(1).getSign() + "",
								insList.get(1).getName()));
				setTitle(utils.buildInstructions(insList.get(0)
						.getSign() + "", insList.get(0).getName())
						+ " then "
						+ utils.buildInstructions(
								insList.get(1).getSign() + "",
								insList.get(1).getName()));
				navImage.setImageDrawable(getDirectionIcon(insList.get(1)
						.getSign()));
			}
		} else {
			navTxtHeader.setText("");

			setTitle(insHeading[0]);
			speakOut(insHeading[0]);
		}
		// The header always ends up showing the distance of the first instruction, whichever
		// branch ran.
		navTxtHeader
				.setText((utils.distanceToString(insList.get(0).getDistance()))
						+ "");
		navTimeLeft.setText(utils.timeToString(response.getTime()) + "");

		routeStartEnd(geoPoints.get(0), geoPoints.get(geoPoints.size() - 1));

		// The heading defaults to 0 when the route has fewer than two points.
		float hdg = 0;
		if (geoPoints.size() > 1) {

			// bearing from the current position to the second route point
			Location loc1 = new Location("");
			loc1.setLatitude(Double.parseDouble(currentLat));
			loc1.setLongitude(Double.parseDouble(currentLon));

			Location loc2 = new Location("");
			loc2.setLatitude(geoPoints.get(1).latitude);
			loc2.setLongitude(geoPoints.get(1).longitude);

			hdg = loc1.bearingTo(loc2);

		}
		// bearingTo returns -180 to 180 degrees, so negative values are moved into 0 to 360, e.g.
		// -90 becomes 270.
		if (hdg < 0) {
			hdg = 360 + hdg;
		}
		displayLocation(currentLon, currentLat, "START HERE", "OKM", hdg,
				false, 0.0);
		// Zoom level 20 is set after the position marker is placed.
		map.getModel().mapViewPosition.setZoomLevel((byte) 20);
		if (insPopup)
			displayInstructions();
		pdialog.cancel();
	}

	/**
	 * Draws another path as a grey "#A4A4A4" line with its own start and end pins. It does not
	 * reset the layers, so it adds to whatever displayRouteMap already drew.
	 */
	private void displayAltRoute(PathWrapper response) {

		response.getPoints().getSize();
		List<LatLong> gPoints;
		gPoints = new ArrayList<LatLong>();

		PointList tmp = response.getPoints();

		// Add last point to route
		response.getPoints().add(wayPoints.get(wayPoints.size() - 1));

		for (int i = 0; i < response.getPoints().getSize(); i++) {
			gPoints.add(new LatLong(tmp.getLatitude(i), tmp.getLongitude(i)));
		}

		map.getLayerManager().getLayers()
				.add(createPolyline(response, "#A4A4A4"));

		routeStartEnd(gPoints.get(0), gPoints.get(gPoints.size() - 1));
	}

	/**
	 * Maps a GraphHopper instruction sign to an icon; any sign without a case here keeps the
	 * preloaded ic_continue.
	 */
	public Drawable getDirectionIcon(int type) {
		Drawable icon = getResources().getDrawable(R.drawable.ic_continue);
		switch (type) {
		case Instruction.TURN_LEFT:
			icon = getResources().getDrawable(R.drawable.ic_turn_left);
			break;
		case Instruction.TURN_RIGHT:
			icon = getResources().getDrawable(R.drawable.ic_turn_right);
			break;
		case Instruction.TURN_SHARP_LEFT:
			icon = getResources().getDrawable(R.drawable.ic_sharp_left);
			break;
		case Instruction.TURN_SHARP_RIGHT:
			icon = getResources().getDrawable(R.drawable.ic_sharp_right);
			break;
		case Instruction.TURN_SLIGHT_LEFT:
			icon = getResources().getDrawable(R.drawable.ic_slight_left);
			break;
		case Instruction.TURN_SLIGHT_RIGHT:
			icon = getResources().getDrawable(R.drawable.ic_slight_right);
			break;
		case Instruction.CONTINUE_ON_STREET:
			icon = getResources().getDrawable(R.drawable.ic_continue);
			break;

		}

		return icon;
	}

	/**
	 * Blue variant for the instruction list, with ic_continue_blue for unmatched signs.
	 */
	public Drawable getDirectionIconBlue(int type) {

		Drawable iconBlue = getResources().getDrawable(
				R.drawable.ic_continue_blue);
		switch (type) {
		case Instruction.TURN_LEFT:
			iconBlue = getResources().getDrawable(R.drawable.ic_turn_left_blue);
			break;
		case Instruction.TURN_RIGHT:
			iconBlue = getResources()
					.getDrawable(R.drawable.ic_turn_right_blue);
			break;
		case Instruction.TURN_SHARP_LEFT:
			iconBlue = getResources()
					.getDrawable(R.drawable.ic_sharp_left_blue);
			break;
		case Instruction.TURN_SHARP_RIGHT:
			iconBlue = getResources().getDrawable(
					R.drawable.ic_sharp_right_blue);
			break;
		case Instruction.TURN_SLIGHT_LEFT:
			iconBlue = getResources().getDrawable(
					R.drawable.ic_slight_left_blue);
			break;
		case Instruction.TURN_SLIGHT_RIGHT:
			iconBlue = getResources().getDrawable(
					R.drawable.ic_slight_right_blue);
			break;
		case Instruction.CONTINUE_ON_STREET:
			iconBlue = getResources().getDrawable(R.drawable.ic_continue_blue);
			break;

		}
		return iconBlue;
	}

	/**
	 * Connects off the UI thread. A failure is shown to the user through logUser on the UI thread
	 * and leaves conn null, so onPostExecute only logs an error instead of calling setConnection.
	 */
	public void xmppInit(final String username, final String password) {

		if (xmppConnecting == false) {
			android.util.Log.e("XMPP", "ATTEMPTING TO CONNECT");
			xmppConnecting = true;
			new AsyncTask<Void, Void, XMPPConnection>() {

				@Override
				protected XMPPConnection doInBackground(Void... v) {
					XMPPConnection conn = null;
					try {
						conn = connect(username, password);
					} catch (Exception e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								logUser(e.toString());

							}
						});

					}
					return conn;

				}

				@Override
				protected void onPostExecute(XMPPConnection conn) {
					if (conn != null)
						setConnection(conn);
					else
						android.util.Log.e("ERROR", "NULL Response!");
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

		}

	}

	/**
	 * Lists every instruction using the blue icons; tapping a row or "Okay" only closes the list,
	 * and any exception is logged instead of thrown.
	 */
	public void displayInstructions() {
		try {
			// custom dialog
			placeList = new Dialog(NavigationActivity.this);
			placeList.setContentView(R.layout.place_list);
			placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);

			InstructionArrayAdapter adpt = new InstructionArrayAdapter(this,
					insHeading, insCaption, insIconBlue);
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setAdapter(adpt, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setTitle("Route details").setCancelable(true);

			dialog.show();
		} catch (Exception e1) {
			android.util.Log.e("ERROR", e1.getMessage());

		}

	}

	/**
	 * Builds one row per path: the heading is "time [distance]" and the caption joins the path's
	 * descriptions, e.g. ["Main St", "Kira Rd"] gives "Via  Main St and Kira Rd", with the double
	 * space coming from "Via " plus " Main St".
	 */
	public void displayRoutes() {
		try {
			if (routeResponse != null) {
				// custom dialog
				placeList = new Dialog(NavigationActivity.this);
				placeList.setContentView(R.layout.place_list);

				String[] rHead = new String[routeResponse.getAll().size()];
				String[] rCaption = new String[routeResponse.getAll().size()];
				Drawable[] rIcon = new Drawable[routeResponse.getAll().size()];

				int i = 0;
				for (PathWrapper p : routeResponse.getAll()) {
					String desc = "";
					rHead[i] = utils.timeToString(p.getTime()) + "  ["
							+ utils.distanceToString(p.getDistance()) + "]";

					rCaption[i] = "Via ";

					for (int k = 0; k < p.getDescription().size(); k++) {

						if (k == 0)
							desc += " " + p.getDescription().get(k);
						else
							desc += " and " + p.getDescription().get(k);

					}

					rCaption[i] += desc;
					rIcon[i] = getResources().getDrawable(R.drawable.list);
					i++;
				}

				placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);

				InstructionArrayAdapter adpt = new InstructionArrayAdapter(this,
						rHead, rCaption, rIcon);
				AlertDialog.Builder dialog = new AlertDialog.Builder(this)
						.setAdapter(adpt, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// The chosen path is drawn first because displayRouteMap clears
								// the old route; drawing the alternatives afterwards keeps them on
								// the map.
								displayRouteMap(
										routeResponse.getAll().get(which), true);

								for (int c = 0; c < routeResponse.getAll()
										.size(); c++) {
									if (c != which) {
										displayAltRoute(routeResponse.getAll()
												.get(c));
									}
								}

							}
						}).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).setTitle("Choose a route").setCancelable(true);

				dialog.show();
			} else {
				logUser("There are no routes");

			}
		} catch (Exception e1) {
			e1.printStackTrace();
			android.util.Log.e("ERROR", e1.getMessage());

		}

		// Runs whether or not routes existed or an exception was caught, so the progress dialog
		// never stays open after this call.
		pdialog.cancel();
	}

}
