(function () {
	var sessionID = "${sessionID}", current = 1, pages = -1;
	var FR = window.FR || (window.FR = {});
	FR.sessionID = sessionID;
	var conf = ${toolbar_conf}, navi = null, W = FR.Write;
	// Shows page pn, then calls then (if given).
	function show(pn, then) {
		if (pn < 1 || (pages > 0 && pn > pages)) {
			return;
		}
		var xhr = new XMLHttpRequest();
		xhr.open("GET", "?op=page_content&sessionID=" + sessionID + "&pn=" + pn);
		xhr.onload = function () {
			var box = document.getElementById("content-container");
			box.innerHTML = xhr.responseText;
			pages = parseInt(box.firstChild.getAttribute("pages"), 10);
			current = pages > 0 ? Math.min(pn, pages) : pn;
			if (navi) {
				navi.textContent = current + " / " + (pages < 0 ? "?" : pages);
			}
			if (then) {
				then();
			}
		};
		xhr.send();
	}
	FR.show = show;
	// What each kind of toolbar button does (a data-entry page's script, write.js, comes first);
	// a kind not here gets no button.
	var actions = {
		first: function () { show(1); },
		previous: function () { show(current - 1); },
		next: function () { show(current + 1); },
		// While the count is not known, past the last page (the server answers the last page once it knows it).
		last: function () { show(pages > 0 ? pages : 2147483647); },
		pdf: function () { location.href = location.search + "&format=pdf"; },
		excel: function () { location.href = location.search + "&format=excel"; },
		submit: W && W.submit,
		importexceldata: W && W.importExcel,
		stashbutton: function () { send("op=write_stash"); },
		clearstashedbutton: function () { send("op=write_clear_stash"); },
		// A workflow's operation, {kind: "process", op: "pass"...}
		process: function (item) {
			send("op=process&cmd=" + item.op + (item.op === "note" ? "&message=" + encodeURIComponent(prompt("note") || "") : ""));
		}
	};
	// Stash, Clear stashed and a task's buttons send their request with the page's own parameters
	// (the task, the user) and show the answer.
	function send(query) {
		var xhr = new XMLHttpRequest();
		xhr.open("GET", "?" + query + "&sessionID=" + sessionID + location.search.replace(/^\?/, "&").replace(/&(op|reportlet)=[^&]*/g, ""));
		xhr.onload = function () {
			var span = document.getElementById("fr-write-message") || document.getElementById("toolbar").appendChild(document.createElement("span"));
			span.id = "fr-write-message";
			span.textContent = xhr.responseText;
		};
		xhr.send();
	}
	function button(bar, item) {
		var b = bar.appendChild(document.createElement("button"));
		b.textContent = item.op || item.kind;
		b.onclick = function () { actions[item.kind](item); };
	}
	// Each toolbar at the top, or (position "bottom") below the report.
	for (var c = 0; c < conf.length; c++) {
		var bar = document.getElementById("toolbar");
		if (conf[c].position === "bottom") {
			bar = document.body.appendChild(document.createElement("div"));
			bar.className = "toolbar";
		}
		for (var i = 0; i < conf[c].items.length; i++) {
			if (conf[c].items[i].kind === "pagenavi") {
				navi = bar.appendChild(document.createElement("span"));
			} else if (actions[conf[c].items[i].kind]) {
				button(bar, conf[c].items[i]);
			}
		}
	}
	show(1);
})();
