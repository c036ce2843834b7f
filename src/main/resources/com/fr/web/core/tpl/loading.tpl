<div class="loading" data-rtype="${rtype}" data-sheets='${sheets}'></div>
