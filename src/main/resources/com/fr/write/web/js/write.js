// Data entry: an editor cell, clicked, takes a new value.
(function () {
	var FR = window.FR || (window.FR = {});
	var W = FR.Write = {};
	W.set = function (td, value) {
		td.textContent = value;
		td.className = (td.className.replace(/\s*fr-edited/g, "") + " fr-edited").trim();
		if (W.onchange) {
			W.onchange(td);
		}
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
	// A GET (or, with a body, a POST) of the session's data entry; the answer, JSON, goes to then,
	// an error to the toolbar's message.
	function get(query, then, body) {
		var xhr = new XMLHttpRequest();
		xhr.open(body ? "POST" : "GET", "?" + query + "&sessionID=" + FR.sessionID);
		xhr.onload = function () {
			if (xhr.status === 200) {
				then(JSON.parse(xhr.responseText));
			} else {
				message(xhr.status + " " + xhr.statusText);
			}
		};
		xhr.send(body || null);
	}
	function message(text) {
		var bar = document.getElementById("toolbar"), span = document.getElementById("fr-write-message");
		if (!span) {
			span = bar.appendChild(document.createElement("span"));
			span.id = "fr-write-message";
		}
		span.textContent = text;
	}
	// The answered cells, {"B5": 6, ...}, show their values.
	function fill(cells) {
		for (var cell in cells) {
			var td = document.getElementById(cell + "-0");
			if (td) {
				td.textContent = cells[cell];
			}
		}
	}
	// Rows added, deleted or imported: the sheet is drawn again and shows the answered cells.
	W.redraw = function (cells) {
		FR.show(1, function () { fill(cells); });
	};
	// On the server's page a change is sent and the cells it recalculated show their new values.
	W.onchange = function (td) {
		get("op=write_cell&cell=" + td.getAttribute("editor") + "&value=" + encodeURIComponent(td.textContent), fill);
	};
	W.submit = function () {
		get("op=write_submit", function (answer) {
			message(answer.verify.length > 0 ? answer.verify.join("; ") : "submitted: " + answer.submitted);
		});
	};
	// A click on a cell whose widget adds or deletes a row sends it (the td's id is "E2-0").
	document.addEventListener("click", function (ev) {
		var td = ev.target.closest ? ev.target.closest("td[widget]") : null;
		var type = td ? JSON.parse(td.getAttribute("widget")).type : null;
		if (type === "appendrowbutton" || type === "deleterowbutton") {
			get("op=write_" + (type === "appendrowbutton" ? "add" : "delete") + "_row&cell=" + td.id.split("-")[0], W.redraw);
		}
	});
	// The Excel file chosen is uploaded into the sheet.
	W.importExcel = function () {
		var input = document.createElement("input");
		input.type = "file";
		input.accept = ".xls,.xlsx";
		input.onchange = function () {
			var form = new FormData();
			form.append("file", input.files[0]);
			get("op=import_excel", W.redraw, form);
		};
		input.click();
	};
})();
