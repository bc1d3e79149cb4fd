//!DESC Anime4K AutoDownscalePre_x2 (pass-through)
//!HOOK MAIN
//!BIND HOOKED

vec4 hook() {
    return HOOKED_tex(HOOKED_pos);
}
