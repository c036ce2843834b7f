// Data entry: an editor cell, clicked, takes a new value; each change is kept so it can be undone.
(function () {
	var FR = window.FR || (window.FR = {});
	var W = FR.Write = {edits: [], undone: []};
	W.set = function (td, value, record) {
		var old = td.textContent;
		td.textContent = value;
		td.className = (td.className.replace(/\s*fr-edited/g, "") + " fr-edited").trim();
		if (record !== false) {
			W.edits.push({td: td, from: old, to: value});
			W.undone = [];
		}
		if (W.onchange) {
			W.onchange(td);
		}
	};
	W.undo = function () {
		var e = W.edits.pop();
		if (e) {
			W.set(e.td, e.from, false);
			W.undone.push(e);
		}
	};
	W.redo = function () {
		var e = W.undone.pop();
		if (e) {
			W.set(e.td, e.to, false);
			W.edits.push(e);
		}
	};
	W.clear = function () {
		while (W.edits.length > 0) {
			W.undo();
		}
		W.undone = [];
	};
	// A click on an editor cell puts an input in place of its text; Enter or leaving it keeps the
	// value, Escape drops it.
	document.addEventListener("click", function (ev) {
		var td = ev.target.closest ? ev.target.closest("td[editor]") : null;
		if (!td || td.querySelector("input")) {
			return;
		}
		var old = td.textContent, input = document.createElement("input");
		input.value = old;
		input.style.width = "100%";
		input.style.boxSizing = "border-box";
		td.textContent = "";
		td.appendChild(input);
		input.focus();
		input.select();
		var done = false;
		function finish(keep) {
			if (done) {
				return;
			}
			done = true;
			td.textContent = old;
			if (keep && input.value !== old) {
				W.set(td, input.value);
			}
		}
		input.onblur = function () { finish(true); };
		input.onkeydown = function (e) {
			if (e.key === "Enter" || e.key === "Escape") {
				finish(e.key === "Enter");
			}
		};
	});
	function get(query, then) {
		var xhr = new XMLHttpRequest();
		xhr.open("GET", "?" + query + "&sessionID=" + FR.sessionID);
		xhr.onload = function () {
			then(JSON.parse(xhr.responseText));
		};
		xhr.send();
	}
	function message(text) {
		var bar = document.getElementById("toolbar"), span = document.getElementById("fr-write-message");
		if (!span) {
			span = bar.appendChild(document.createElement("span"));
			span.id = "fr-write-message";
		}
		span.textContent = text;
	}
	// On the server's page a change is sent and the cells it recalculated show their new values.
	W.onchange = function (td) {
		get("op=write_cell&cell=" + td.getAttribute("editor") + "&value=" + encodeURIComponent(td.textContent), function (cells) {
			for (var cell in cells) {
				var other = document.getElementById(cell + "-0");
				if (other) {
					other.textContent = cells[cell];
				}
			}
		});
	};
	W.submit = function () {
		get("op=write_submit", function (answer) {
			message(answer.verify.length > 0 ? answer.verify.join("; ") : "submitted: " + answer.submitted);
		});
	};
})();
