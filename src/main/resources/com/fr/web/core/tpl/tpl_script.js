(function () {
	var sessionID = "${sessionID}", current = 1, pages = -1;
	var FR = window.FR || (window.FR = {});
	FR.sessionID = sessionID;
	var conf = ${toolbar_conf};
	// A data-entry page (its script, write.js, comes first) has a submit button too.
	var items = conf.length > 0 ? conf[0].items : ["first", "previous", "pagenavi", "next", "last"].concat(FR.Write ? ["submit"] : []);
	var bar = document.getElementById("toolbar"), navi = null;
	function show(pn) {
		if (pn < 1 || (pages > 0 && pn > pages)) {
			return;
		}
		var xhr = new XMLHttpRequest();
		xhr.open("GET", "?op=page_content&sessionID=" + sessionID + "&pn=" + pn);
		xhr.onload = function () {
			var box = document.getElementById("content-container");
			box.innerHTML = xhr.responseText;
			current = pn;
			pages = parseInt(box.firstChild.getAttribute("pages"), 10);
			if (navi) {
				navi.textContent = current + " / " + (pages < 0 ? "?" : pages);
			}
		};
		xhr.send();
	}
	var actions = {
		first: function () { show(1); },
		previous: function () { show(current - 1); },
		next: function () { show(current + 1); },
		last: function () { show(pages); },
		pdf: function () { location.href = location.search + "&format=pdf"; },
		excel: function () { location.href = location.search + "&format=excel"; },
		submit: FR.Write && FR.Write.submit,
		stashbutton: function () { send("op=write_stash"); },
		clearstashedbutton: function () { send("op=write_clear_stash"); },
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
			var span = document.getElementById("fr-write-message") || bar.appendChild(document.createElement("span"));
			span.id = "fr-write-message";
			span.textContent = xhr.responseText;
		};
		xhr.send();
	}
	for (var i = 0; i < items.length; i++) {
		var kind = items[i].kind || items[i];
		if (kind === "pagenavi") {
			navi = bar.appendChild(document.createElement("span"));
		} else if (actions[kind]) {
			var button = bar.appendChild(document.createElement("button"));
			button.textContent = items[i].op || kind;
			button.onclick = actions[kind].bind(null, items[i]);
		}
	}
	show(1);
})();
