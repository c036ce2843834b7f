// Data entry: a double-clicked cell takes a new value; each change is kept so it can be undone.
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
	document.addEventListener("dblclick", function (ev) {
		var td = ev.target.closest ? ev.target.closest("td") : null;
		if (td && td.closest(".sheet-container, #content-container")) {
			var value = window.prompt("", td.textContent);
			if (value !== null) {
				W.set(td, value);
			}
		}
	});
})();
