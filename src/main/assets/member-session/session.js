// Relays the page's member-session requests ({channel: "member-session", id, message}) to the app
// and posts the app's answer back to the page.
window.addEventListener("message", event => {
  const request = event.data;
  if (event.source !== window || !request || request.channel !== "member-session") return;
  browser.runtime.sendNativeMessage("memberSession", request.message).then(reply =>
    window.postMessage({ channel: "member-session-reply", id: request.id, reply }, event.origin));
});
