// Page script of the EdbReport pages: the Expand/Collapse buttons show or hide a block.
function block_expander(button, id, display) {
  var el = document.getElementById(id);
  if (!el) {
    return;
  }
  if (window.getComputedStyle(el).display === 'none') {
    el.style.display = display || 'block';
    button.value = 'Collapse';
  } else {
    el.style.display = 'none';
    button.value = 'Expand';
  }
}
