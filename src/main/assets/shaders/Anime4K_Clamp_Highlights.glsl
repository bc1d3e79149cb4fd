//!DESC Anime4K Clamp_Highlights (pass-through)
//!HOOK MAIN
//!BIND HOOKED

vec4 hook() {
    return HOOKED_tex(HOOKED_pos);
}
