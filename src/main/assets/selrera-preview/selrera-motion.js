// Marks the motion layer as installed, so the app installs its style once a page.
window.__selreraMotionLayer = { version: 1 };
